package com.zenteto.android;
final class CompanionScreen {
    CompanionScreen(RuntimeActivity a) {}
    void update() {} void onPause() {} void onResume() {}
}
