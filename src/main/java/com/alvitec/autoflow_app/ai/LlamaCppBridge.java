package com.alvitec.autoflow_app.ai;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LlamaCppBridge {
    public boolean ready;
    public final Context ctx;

    // Load native library
    static {
        // Loading fails when the class is first used if the library is absent.
        System.loadLibrary("llama_jni"); // libllama_jni.so
    }

    public LlamaCppBridge(Context ctx) {
        this.ctx = ctx;
    }

    // Copies the model asset into the app's files dir, reusing an existing copy larger than ~1 MB
    public static final File extractModel(LlamaCppBridge bridge, String assetPath) throws IOException {
        Context ctx = bridge.ctx;
        // lastIndexOf returns -1 when there is no slash, so the whole name is kept;
        // "assets/models/a.gguf" becomes "a.gguf".
        String fileName = assetPath.substring(assetPath.lastIndexOf("/") + 1);
        File out = new File(ctx.getFilesDir(), "models/" + fileName);

        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }

        // Skip if already exists
        if (out.exists() && out.length() > 1_000_000) {
            // A file of 1,000,000 bytes or less is treated as a partial copy and overwritten. The
            // MB figure uses integer division, so 1,500,000 bytes logs as 1MB.
            Log.i("LlamaCppBridge",
                "Model already extracted at " + out.getAbsolutePath()
                + " (" + (out.length() / (1024 * 1024)) + "MB) — skipping copy");
            return out;
        }

        Log.i("LlamaCppBridge",
            "Extracting model from assets: " + assetPath
            + " → " + out.getAbsolutePath());

        // Each attempt writes to a ".part" file, which becomes out only once a copy is complete,
        // so a copy that is cut off or fails is never reused as a model.
        File part = new File(out.getPath() + ".part");
        try {
            // First try with full path as-is
            try (InputStream in = ctx.getAssets().open(assetPath);
                    FileOutputStream fos = new FileOutputStream(part)) {
                copyStream(in, fos);
            }
            Log.i("LlamaCppBridge",
                "Model extracted successfully: "
                + (part.length() / (1024 * 1024)) + "MB");
        } catch (Exception e) {
            Log.e("LlamaCppBridge",
                "Failed to extract model asset '" + assetPath + "': " + e.getMessage(), e);
            // Try fallback without "assets/" prefix
            String fallback = assetPath.startsWith("assets/")
                ? assetPath.substring(7) : assetPath;
            Log.i("LlamaCppBridge", "Retrying with fallback path: " + fallback);
            // Strips the 7-character "assets/" prefix. Opening a new FileOutputStream truncates
            // any partial output from the first attempt. If this also fails, the IOException
            // reaches the caller.
            try (InputStream in = ctx.getAssets().open(fallback);
                    FileOutputStream fos = new FileOutputStream(part)) {
                copyStream(in, fos);
            }
            Log.i("LlamaCppBridge", "Model extracted via fallback path successfully");
        }
        if (!part.renameTo(out)) {
            throw new IOException("Could not move " + part + " to " + out);
        }
        return out;
    }

    private static void copyStream(InputStream in, FileOutputStream fos) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream.
        while ((read = in.read(buffer)) >= 0) {
            fos.write(buffer, 0, read);
        }
    }

    // JNI native methods
    public final native void free();

    public final native String infer(String prompt);

    public final native int initModel(String path);
}
