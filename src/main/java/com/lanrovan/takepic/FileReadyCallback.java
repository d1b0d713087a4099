/*
 * Callback interface that receives a File once that file is ready for use.
 */
package com.lanrovan.takepic;

import java.io.File;

public interface FileReadyCallback {
    void onFileReady(File file);
}
