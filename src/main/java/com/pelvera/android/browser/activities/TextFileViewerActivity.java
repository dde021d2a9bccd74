/*
 * Opens a text file passed in the launching intent, shows it in an editable field, and can write
 * the edited text back to the same file. The encoding comes from the "encoding" extra if present.
 * Otherwise, for xml and xne files, it is read from the XML declaration, and in every other case
 * it is UTF-8. The same encoding decodes the file on load and encodes the text on save. A load
 * failure shows an error whose OK button gets OnClickFinishActivityListener, and save failures go
 * through handleError.
 */
package com.pelvera.android.browser.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.listeners.OnClickFinishActivityListener;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import xone.utils.IntentUtils;

public class TextFileViewerActivity extends FileBrowserBaseActivity implements View.OnClickListener {

    private AppCompatEditText vTextView;
    private File file;
    /**
     * Set once in onCreate and used again by the save button, so the text is saved with the
     * encoding it was read with.
     */
    private String sEncoding;
    private static final String DEFAULT_ENCODING = "UTF-8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_viewer_activity_layout);
        try {
            AppCompatImageButton backButton = findViewById(R.id.text_viewer_back_button);
            AppCompatImageButton saveButton = findViewById(R.id.text_viewer_save_button);
            vTextView = findViewById(R.id.text_viewer_text_view);
            backButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            Intent intent = getIntent();
            file = IntentUtils.SafeGetSerializable(intent, "file", null);
            sEncoding = IntentUtils.SafeGetString(intent, "encoding", null);
            byte[] bytes = Utils.readFileToByteArray(file);
            // A non-empty "encoding" extra always wins over detection.
            if (TextUtils.isEmpty(sEncoding)) {
                String fileExt = getFileExtension(file);
                switch (fileExt) {
                    case "xml":
                    case "xne":
                        sEncoding = getEncodingFromProlog(getPrologFromXml(bytes));
                        break;
                    default:
                        sEncoding = DEFAULT_ENCODING;
                        break;
                }
            }
            // An unknown encoding name throws UnsupportedEncodingException, which is an
            // IOException, so the catch below reports it.
            String sText = getString(bytes, sEncoding);
            if (file == null) {
                throw new IOException("Text file viewer invoked without a file");
            }
            vTextView.setText(sText);
        } catch (IOException e) {
            handleError(e, new OnClickFinishActivityListener(this));
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        try {
            if (id == R.id.text_viewer_back_button) {
                finish();
            } else if (id == R.id.text_viewer_save_button) {
                // FileOutputStream truncates the file, so the whole text replaces the old content.
                // The stream is closed in finally even if the write fails.
                byte[] bytes = getTextValue().getBytes(sEncoding);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(bytes);
                } finally {
                    Utils.closeSafely(fileOutputStream);
                }
                Utils.showToast(this, "OK!");
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    private String getTextValue() {
        Editable text = vTextView.getText();
        // A null Editable is treated as empty text, so saving then writes an empty file.
        return text == null ? "" : text.toString();
    }

    /**
     * Lowercases, then takes the text after the last dot: "Data.Tar.XML" gives "xml", while
     * "README" and "notes." both give "".
     */
    private static String getFileExtension(File file) {
        String sFilename = file.getName();
        if (TextUtils.isEmpty(sFilename)) {
            return "";
        }
        String filename = sFilename.toLowerCase(Locale.US);
        int pos = filename.lastIndexOf(".");
        if (pos < 0)
            return "";
        return filename.substring(pos + 1);
    }

    private String getString(byte[] bytes, String sEncoding) throws UnsupportedEncodingException {
        return new String(bytes, sEncoding);
    }

    // Returns the XML declaration at the start of the content, or an empty string if there is none
    private String getPrologFromXml(byte[] bytes) throws UnsupportedEncodingException {
        // The whole content is decoded as UTF-8, not just the first line. A declaration is plain
        // ASCII, so it reads the same in any encoding that contains ASCII.
        String sFirstLine = getString(bytes, DEFAULT_ENCODING);
        String sXmlPrefix = "<?xml version=";
        if (!sFirstLine.startsWith(sXmlPrefix)) {
            return "";
        }

        // The result runs up to and including the closing quote-question-mark-bracket (pos + 3).
        // If that closing is missing, pos is -1 and only "<?" is returned, which has no encoding,
        // so the default applies.
        int pos = sFirstLine.indexOf("\"?>");
        return sFirstLine.substring(0, pos + 3);
    }

    // Reads the value of the encoding attribute, falling back to the default encoding
    private static String getEncodingFromProlog(String prolog) {
        if (TextUtils.isEmpty(prolog))
            return DEFAULT_ENCODING;
        // Only the double-quoted form is found. For `<?xml version="1.0" encoding="ISO-8859-1"?>`,
        // skipping the 10 characters of encoding=" leaves ISO-8859-1"?>, and cutting at the next
        // quote gives "ISO-8859-1".
        int pos = prolog.indexOf("encoding=\"");
        if (pos < 0)
            return DEFAULT_ENCODING;
        prolog = prolog.substring(pos + 10);
        pos = prolog.indexOf("\"");
        if (pos < 0)
            return DEFAULT_ENCODING;

        prolog = prolog.substring(0, pos);
        if (TextUtils.isEmpty(prolog)) {
            return DEFAULT_ENCODING;
        }

        return prolog;
    }
}
