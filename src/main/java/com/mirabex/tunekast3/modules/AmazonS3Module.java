/*
 * Uploads files to Amazon S3 for FileUploader through AWSMobileClient and TransferUtility.
 * initialize must run first, with a Context as params[0]. It starts the client's initialization,
 * whose outcome is only logged, and builds the TransferUtility that uploadWithTransferUtility
 * needs. Each upload attaches a listener that posts onSuccess on COMPLETED and onFail on FAILED or
 * CANCELED through the given handler; every other state is only logged.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.axhive.logging.LogFactory;

import java.io.File;

public class AmazonS3Module extends ApplicationModule implements FileUploader.AmazonS3Helper {

    private Context context;
    private TransferUtility transferUtility;

    @Override
    public void initialize(Object... params) {
        // A ClassCastException is thrown here if the first parameter is not a Context.
        context = (Context) params[0];

        // Initialize the AWS Mobile Client
        AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>() {
            public void onResult(UserStateDetails details) { LogFactory.get().i(AmazonS3Module.class, "AWS state : " + details.getUserState()); }
            public void onError(Exception e) { LogFactory.get().e(AmazonS3Module.class, "AWS initialize error", e); }
        });

        // Built from the client's configuration right after its initialize call, using the
        // application context rather than the one passed in.
        transferUtility = TransferUtility.builder()
                .context(context.getApplicationContext())
                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                .s3Client(new AmazonS3Client(AWSMobileClient.getInstance()))
                .build();

    }

    @Override
    public void uploadWithTransferUtility(File file, String key, HandlerWrapper handler, Runnable onSuccess, Runnable onFail) {

        // No bucket is given, so TransferUtility takes it from the AWS configuration; key becomes
        // the object key. transferUtility is null until initialize has run.
        TransferObserver uploadObserver =
                transferUtility.upload(
                        key, file);

        // Attach a listener to the observer to get state update and progress notifications
        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    LogFactory.get().i(AmazonS3Module.class, "Transfer Success status : " + state.name());
                    // Callbacks reach the caller only through handler, so they run on whatever
                    // thread it serves, and handler must be non-null.
                    handler.post(onSuccess);
                } else if (TransferState.FAILED == state | TransferState.CANCELED == state) {
                    LogFactory.get().e(AmazonS3Module.class, "Transfer Fail status : " + state.name());
                    handler.post(onFail);
                } else {
                    LogFactory.get().i(AmazonS3Module.class, "Transfer status changed to : " + state.name());
                }

            }


            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // For example, 512 of 2048 bytes gives 0.25 * 100 = 25%.
                int percentDone = (int) ((float) bytesCurrent / (float) bytesTotal * 100.0F);
                LogFactory.get().i(AmazonS3Module.class, "Transfer progress, id: " + id + " send: " + bytesCurrent + " total: " + bytesTotal + " (" + percentDone + "%)");
            }


            // Only logs; neither callback is posted from here, and onFail runs only when a FAILED
            // or CANCELED state arrives.
            @Override
            public void onError(int id, Exception ex) {
                // Handle errors
                LogFactory.get().e(AmazonS3Module.class, "Transfer Error id : " + id, ex);
            }

        });


    }

    @Override
    public String getName() {
        return MODULE_AMAZON_S3;
    }

}
