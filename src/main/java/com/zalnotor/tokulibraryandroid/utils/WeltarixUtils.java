package com.zalnotor.tokulibraryandroid.utils;

import android.app.Activity;

import com.zalnotor.tokulibraryandroid.connection.ConnectionUtils;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;
import com.zalnotor.tokulibraryandroid.interfaces.IBuilder;
import com.zalnotor.tokulibraryandroid.interfaces.ICallbackEmpty;
import com.zalnotor.tokulibraryandroid.views.InfoUtils;

/**
 * utility class that handles application specific utils, such as checking for app status externally
 */
public class WeltarixUtils {

    private WeltarixUtils() {
    } //pure static class

    /**
     * checks for current app status with provided url
     * if the app is set to active, only the result callback is invoked
     * otherwise the {@link AppStatusParams} object provides parameters that will display
     * a message dialog with specified title and content, else it is up to the caller to handle the {@link JAppStatus} object.
     *
     * @param params The params specifying the default check procedures, based on provided parameters
     */
    public static void checkAppStatus(final AppStatusParams params) {
        // The connection check runs before the URL check, so with no connection the callback gets
        // NO_INTERNET_CONNECTION and a null status, and an empty URL goes unreported.
        if (!ConnectionUtils.hasInternetAccess(params.aActivity.getApplicationContext())) {
            params.aOnResult.onCalledBack(EOperationStatus.NO_INTERNET_CONNECTION, null);
            return;
        }
        // This is thrown straight to the caller, unlike every later outcome, which arrives through
        // aOnResult.
        if (StringUtils.isNullOrEmpty(params.aAppStatusCheckUrl)) {
            throw new IllegalArgumentException("The appStatusCheckUrl String cannot be null or empty");
        }

        ConnectionUtils.getJsonFromUrlAsync(params.aAppStatusCheckUrl, JAppStatus.class, new ICallbackEmpty.ICallbackDouble<EOperationStatus, JAppStatus>() {
            @Override
            public void onCalledBack(EOperationStatus operationStatus, JAppStatus retValue) {
                if (params.aShouldHandleDialogs) {
                    // Dialog handling requires setInfoUtils. Without it this throws inside the
                    // async callback and aOnResult is never called.
                    params.checkIfInfoUtilsValid();
                    // The OK check comes first so retValue is only read after a successful fetch.
                    // A failed fetch skips the dialog and still reaches aOnResult.
                    if (operationStatus == EOperationStatus.OK && !retValue.isActive) {
                        params.aInfoUtils.showInfo(new InfoUtils.MessageDialogParams
                                .Builder(params.aActivity.getResources(), retValue.messageContent)
                                .setTitle(retValue.messageTitle)
                                .setOkButtonText()
                                .setDialogListener(new InfoUtils.IDialogListener() {
                                    @Override
                                    public void onClosed(EChoice choice) {
                                        // Whatever choice closes the dialog, the activity ends, so
                                        // an inactive app cannot be used past this message.
                                        params.aActivity.finish();
                                    }
                                })
                                .build());
                    }
                }
                // This runs right after the dialog is shown, not after it closes, and it runs
                // whether or not a dialog was shown.
                params.aOnResult.onCalledBack(operationStatus, retValue);
            }
        });
    }

    /**
     * represents a json object that is to be returned by a server for the app status check
     */
    public static class JAppStatus {
        /**
         * Gson leaves this false when the server omits the field, which counts as inactive.
         */
        public boolean isActive;
        public String messageTitle;
        public String messageContent;
    }

    /**
     * represents the parameters of a app status check
     */
    public static class AppStatusParams {
        private final Activity aActivity;
        private final ICallbackEmpty.ICallbackDouble<EOperationStatus, JAppStatus> aOnResult;
        private final String aAppStatusCheckUrl;
        private final boolean aShouldHandleDialogs;
        private final InfoUtils aInfoUtils;

        private AppStatusParams(Builder builder) {
            this.aActivity = builder.aActivity;
            this.aOnResult = builder.aOnResult;
            this.aAppStatusCheckUrl = builder.aAppStatusCheckUrl;
            this.aShouldHandleDialogs = builder.aShouldHandleDialogs;
            this.aInfoUtils = builder.aInfoUtils;
        }

        private void checkIfInfoUtilsValid() {
            if (aInfoUtils == null) {
                throw new IllegalStateException("InfoUtils is null, please use setInfoUtils method");
            }
        }

        /**
         * Builder that handles construction of the {@link AppStatusParams} class
         */
        public static class Builder implements IBuilder<AppStatusParams> {
            private Activity aActivity;
            private ICallbackEmpty.ICallbackDouble<EOperationStatus, JAppStatus> aOnResult;
            private String aAppStatusCheckUrl;
            /**
             * This defaults to false, so there is no dialog and no InfoUtils check unless it is
             * enabled.
             */
            private boolean aShouldHandleDialogs;
            private InfoUtils aInfoUtils;

            /**
             * Initialize the required params for the {@link AppStatusParams} construction
             *
             * @param activity           The activity that is used for context
             * @param onAppStatusChecked The listener to the event after the status check is done
             * @param appStatusCheckUrl  The url for the app
             */
            public Builder(Activity activity, ICallbackEmpty.ICallbackDouble<EOperationStatus, JAppStatus> onAppStatusChecked, String appStatusCheckUrl) {
                this.aActivity = activity;
                this.aOnResult = onAppStatusChecked;
                this.aAppStatusCheckUrl = appStatusCheckUrl;
            }

            public Builder setShouldHandleDialogs(boolean shouldHandleDialogs) {
                this.aShouldHandleDialogs = shouldHandleDialogs;
                return this;
            }

            public Builder setInfoUtils(InfoUtils infoUtils) {
                this.aInfoUtils = infoUtils;
                return this;
            }

            @Override
            public AppStatusParams build() {
                return new AppStatusParams(this);
            }
        }
    }
}
