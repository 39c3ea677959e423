/*
 * Contract for feeding camera frames to a detector and stopping it.
 */
package com.brirolio.misclib;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

public interface VisionImageProcessor
{
    void processImageProxy(ImageProxy image) throws MlKitException;

    void stop();
}
