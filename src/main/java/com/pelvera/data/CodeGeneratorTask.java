/*
 * Holds a code type, data text, margin and bitmap as an immutable value. Instances come only from
 * Builder, because the constructor is package-private. Setters may be called in any order, and
 * build checks the required fields at the end.
 */
package com.pelvera.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

@SuppressWarnings({"unused"})
public class CodeGeneratorTask {
    private final Bitmap bitmap;
    private final String sCode;
    private final int nMargin;
    private final CodeType codeType;

    CodeGeneratorTask(CodeType codeType, String sCode, int nMargin, Bitmap bitmap) {
        this.codeType = codeType;
        this.sCode = sCode;
        this.nMargin = nMargin;
        this.bitmap = bitmap;
    }

    public CodeType getCodeType() {
        return this.codeType;
    }

    public String getCode() {
        return this.sCode;
    }

    public int getMargin() {
        return this.nMargin;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public static class Builder {
        /**
         * Stays -1 unless setMargin is called, and build accepts any margin value.
         */
        private int nMargin = -1;
        private Bitmap bitmap;
        private String sData;
        private CodeType codeType;

        /**
         * Parses case-insensitively through CodeType.from, which throws IllegalArgumentException
         * for an empty or unknown name, so a bad string fails here rather than at build.
         */
        public Builder setCodeType(String sCodeType) {
            this.codeType = CodeType.from(sCodeType);
            return this;
        }

        public Builder setCodeType(CodeType codeType) {
            if (codeType == null)
                throw new IllegalArgumentException("Code type argument cannot be empty");

            this.codeType = codeType;
            return this;
        }

        public Builder setData(String sData) {
            if (TextUtils.isEmpty(sData))
                throw new IllegalArgumentException("Data argument cannot be empty");

            this.sData = sData;
            return this;
        }

        public Builder setMargin(int nMargin) {
            this.nMargin = nMargin;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /**
         * Repeats the type and data checks because the setters are optional; a Builder with no
         * setData call reaches this point with null data and fails here. The bitmap is required
         * only at this point.
         */
        public CodeGeneratorTask build() {
            if (this.codeType == null)
                throw new IllegalArgumentException("Code type argument cannot be empty");

            if (TextUtils.isEmpty(this.sData))
                throw new IllegalArgumentException("Data argument cannot be empty");

            if (this.bitmap == null)
                throw new IllegalArgumentException("Bitmap argument cannot be empty");

            return new CodeGeneratorTask(this.codeType, this.sData, this.nMargin, this.bitmap);
        }
    }
}
