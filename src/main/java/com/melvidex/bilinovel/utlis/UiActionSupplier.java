/*
 * Returns, on each invoke(), the result of one of eight no-argument static calls chosen by kind.
 * These cover announcement, update-check, API-service, fallback-notice and version-dialog helpers.
 * Kinds 3 and 6 both return a book API service, from ContentDeletionUi and TopicManagementUi, and
 * kind 4 returns an API from ContentEditActivity.
 */
package com.melvidex.bilinovel.utlis;

import w3.a_2;

public final class UiActionSupplier implements a_2 {
    public final int kind;

    public UiActionSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return AnnouncementDialogUi.unitValue();
            case 1:
                return AppUpdateChecks.presentPendingAction();
            case 2:
                return AppUpdateChecks.createPolicy();
            case 3:
                return ContentDeletionUi.getBookApiService();
            case 4:
                return ContentEditActivity.createApi();
            case 5:
                return NetworkFallbackNotice.clearActiveDialog();
            case 6:
                return TopicManagementUi.getBookApiService();
            // Every kind outside 0–6 reaches this call instead of failing.
            default:
                return VersionUpdateDialog.noOpResult();
        }
    }
}
