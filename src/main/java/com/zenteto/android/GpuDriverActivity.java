package com.zenteto.android;
public final class GpuDriverActivity extends android.app.Activity {}
