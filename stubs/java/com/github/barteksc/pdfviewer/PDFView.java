// Stand-in for com.github.barteksc.pdfviewer.PDFView (its engine is Android-native, not served): takes the document and counts its pages; renders nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final String TAG = "PDFView";
    // A page object's dictionary says "/Type /Page"; the page tree's says "/Type /Pages".
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes, null);
    }

    public Configurator fromFile(File file) {
        return new Configurator(null, file);
    }

    public class Configurator {
        private final byte[] bytes;
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(byte[] bytes, File file) {
            this.bytes = bytes;
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        /**
         * Reads the bytes (the array if given, else the file), counts the page dictionaries
         * written as plain text in them, and calls the listener at once on the caller's thread.
         * The library instead decodes the document in the background with its native engine, draws
         * the pages, and reports the count afterwards.
         */
        public void load() {
            byte[] document;
            try {
                document = bytes != null ? bytes : Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                // A read failure is only logged here, and the listener is never called.
                Log.e(TAG, "load pdf error", e);
                return;
            }
            Matcher page = PAGE.matcher(new String(document, StandardCharsets.ISO_8859_1));
            int count = 0;
            while (page.find()) {
                count++;
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(count);
            }
        }
    }
}
