/*
 * Runs ML Kit detection on CameraX frames: subclasses supply detectInImage and get each result
 * through onSuccess or onFailure, dispatched through a ScopedExecutor wrapping the main thread.
 * After stop, incoming frames are closed without detection.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.graphics.ImageFormat;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

public abstract class VisionProcessorBase<T> implements VisionImageProcessor
{
    private final ScopedExecutor executor;
    private boolean isShutdown;
    private ByteBuffer latestImage;
    private FrameMetadata latestImageMetaData;
    private ByteBuffer processingImage;
    private FrameMetadata processingMetaData;

    protected VisionProcessorBase(Context context)
    {
        executor = new ScopedExecutor(TaskExecutors.MAIN_THREAD);
    }

    /**
     * Takes the queued buffer and clears its slot under the lock, so each buffer is handled once.
     * processImage's success listener calls this again, so queued buffers are processed one after
     * another until none is left or stop was called.
     */
    private synchronized void processLatestImage()
    {
        processingImage = latestImage;
        processingMetaData = latestImageMetaData;
        latestImage = null;
        latestImageMetaData = null;
        if (processingImage != null && processingMetaData != null && !isShutdown)
            processImage(processingImage, processingMetaData);
    }

    private void processImage(ByteBuffer data, FrameMetadata frameMetadata)
    {
        requestDetectInImage(InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(),
                frameMetadata.getRotation(), ImageFormat.NV21)).addOnSuccessListener(executor, results -> processLatestImage());
    }

    @Override
    public void processImageProxy(ImageProxy image)
    {
        if (isShutdown)
        {
            image.close();
            return;
        }
        // The frame is closed when the task completes, on success or on failure, so CameraX can
        // deliver the next one.
        requestDetectInImage(InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees())).addOnCompleteListener(task -> image.close());
    }

    private Task<T> requestDetectInImage(InputImage image)
    {
        return setUpListener(detectInImage(image));
    }

    private Task<T> setUpListener(Task<T> task)
    {
        // Both listeners are given the executor, so subclass callbacks are dispatched through it
        // onto the main thread.
        return task.addOnSuccessListener(executor, results -> onSuccess(results)).addOnFailureListener(executor, e -> onFailure(e));
    }

    @Override
    public void stop()
    {
        executor.shutdown();
        isShutdown = true;
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onFailure(Exception e);

    protected abstract void onSuccess(T results);
}
