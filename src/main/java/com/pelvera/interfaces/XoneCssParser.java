/*
 * Parses CSS-like text into rules keyed by selector, using a character-by-character state machine,
 * and stores each finished block's rule in a Bundle. The stream constructor decodes the input and
 * parses it at once, so a malformed file fails construction with CssParseException. Comments are
 * skipped by pushing the state to resume onto a stack and popping it at the closing slash. Strict
 * mode turns a colon or closing brace inside a value into an error instead of value text. The
 * parser is Parcelable and writes its name, rule bundle and strict flag in that order.
 */
package com.pelvera.interfaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

public class XoneCssParser implements Parcelable {
    /**
     * Expecting states skip blanks while they wait for the first character of a token, and Getting
     * states add characters to the token until a delimiter arrives.
     */
    private enum ParseStates {
        ExpectingSelector,
        ExpectingCommentOpenComplete,
        GettingComment,
        ExpectingCommentClose,
        GettingSelector,
        ExpectingOpenBrace,
        ExpectingRuleKey,
        GettingRuleKey,
        ExpectingRuleValue,
        GettingRuleValue,
    }

    public static final int PARCELABLE_VERSION = 2;
    public static final String
            BUNDLE_KEY_CRC  = "crc";

    public static final String
            BUNDLE_KEY_DATA = "data";

    private final String m_strName;
    private final boolean m_bStrictMode;
    /**
     * Keys are exact selector strings, such as "btn:hover", and values are XoneCssRule
     * parcelables; storing a selector that is already present replaces the earlier rule.
     */
    private final Bundle m_bundleRules;
    /**
     * Characters allowed in selectors and rule keys; a colon is also accepted inside selectors,
     * and a dot may start a key but is rejected after its first character.
     */
    private final static String m_strValidChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_";

    public String getName() {
        return m_strName;
    }

    public boolean isStrictMode() {
        return m_bStrictMode;
    }

    //region CssParser
    private char moveToNextToken(String strCurrentLine,
                                 BufferedReader reader,
                                 int pos) throws IOException {
        // Returns 0 when the reader runs out before any character other than a tab or space is
        // found.
        char cRet = 0;
        String strLine = strCurrentLine;
        int iCurrPos = pos;

        while (strLine != null) {
            boolean bFound = false;
            int iLength = strLine.length();

            while (iCurrPos < iLength) {
                char c = strLine.charAt(iCurrPos);

                if (c != '\t' && c != ' ') { // [ \t]
                    bFound = true;
                    cRet = c;
                    break;
                }

                iCurrPos++;
            }

            if (bFound) {
                break;
            }

            // Reading moves on to the next line and restarts at its first position, so the lines
            // consumed here are lost to any other reader of the same stream.
            strLine = reader.readLine();
            iCurrPos = 0;
        }

        return cRet;
    }

    private void parse(InputStream inputStream, String strEncoding) throws IOException {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        // When no encoding is given, bytes are decoded as ISO8859_1, so every byte maps to one
        // character and decoding cannot fail.
        String strXoneEncoding = TextUtils.isEmpty(strEncoding) ? "ISO8859_1" : strEncoding;

        try {
            inputStreamReader = new InputStreamReader(inputStream, strXoneEncoding);
            bufferedReader = new BufferedReader(inputStreamReader);

            parse(bufferedReader);
        } finally {
            // The passed stream is closed as well, even when parsing throws, so the caller must
            // not reuse it.
            Utils.closeSafely(bufferedReader, inputStreamReader, inputStream);
        }
    }

    private void parse(BufferedReader bufferedReader) throws IOException {
        String strLine;
        // The 1-based count of lines read, reported in each CssParseException together with the
        // offending line.
        int iLineNumber = 0, iLineLen, iLinePos;
        String
                strSelector = "",
                strRuleKey = "",
                strRuleValue = "";

        // The rule is created on the block's first completed declaration, so an empty block such
        // as "a {}" stores nothing.
        XoneCssRule xoneCssRule = null;

        ParseStates tpsCss = ParseStates.ExpectingSelector;

        // Holds the state to resume once a comment closes.
        Stack<ParseStates> stackState = new Stack<ParseStates>();

        // readLine drops line breaks, so a selector or value that continues onto the next line is
        // joined to it directly; "ab" split over two lines becomes the selector "ab".
        while ((strLine = bufferedReader.readLine()) != null) {
            iLineLen = strLine.length();
            iLineNumber++;

            for (iLinePos = 0; iLinePos < iLineLen; iLinePos++) {
                char c = strLine.charAt(iLinePos);

                switch (tpsCss) {

                    case ExpectingSelector:
                        if (m_strValidChars.indexOf(c) != -1) {
                            strSelector += c;
                            tpsCss = ParseStates.GettingSelector;
                        } else if (c == '/') {
                            // The current state is saved so that parsing resumes waiting for a
                            // selector after the comment.
                            stackState.push(tpsCss);
                            tpsCss = ParseStates.ExpectingCommentOpenComplete;
                        } else if (!(c == '\t' || c == ' ')) {
                            throw new CssParseException(getName(),
                                    iLineNumber, strLine, "Expected selector, got \"" + c + "\"");
                        }
                        break;

                    case ExpectingCommentOpenComplete:
                        // A slash must be followed at once by an asterisk; a lone '/' is an error.
                        if (c == '*') {
                            tpsCss = ParseStates.GettingComment;
                        } else {
                            throw new CssParseException(getName(),
                                    iLineNumber, strLine,
                                    "Expected open comment asterisk, got \"" + c + "\"");
                        }
                        break;

                    case GettingComment:
                        // Comment text, including line breaks, is discarded until an asterisk
                        // might start the closing pair.
                        if (c == '*') {
                            tpsCss = ParseStates.ExpectingCommentClose;
                        }
                        break;

                    case ExpectingCommentClose:
                        if (c == '/') {
                            tpsCss = stackState.pop();
                        } else {
                            tpsCss = ParseStates.GettingComment;
                            // Process this same character again as comment text
                            iLinePos--;
                            // Because continue still runs the loop's increment, the decrement
                            // above keeps the position on the same character.
                            continue;
                        }
                        break;

                    case GettingSelector:
                        if (m_strValidChars.indexOf(c) != -1) {
                            strSelector += c;
                        } else if (c == ':') {
                            // A colon is kept as selector text, so "btn:hover" is stored whole as
                            // one key.
                            strSelector += c;
                        } else if (c == '/') {
                            // After a comment that follows a selector, parsing resumes waiting for
                            // the brace, so text after the comment cannot extend the selector.
                            stackState.push(ParseStates.ExpectingOpenBrace);
                            tpsCss = ParseStates.ExpectingCommentOpenComplete;
                        } else if (c == '\t' || c == ' ') {
                            // A blank ends the selector, so "a b {" throws when it reaches 'b'.
                            tpsCss = ParseStates.ExpectingOpenBrace;
                        } else if (c == '{') {
                            tpsCss = ParseStates.ExpectingRuleKey;
                        } else {
                            throw new CssParseException(getName(),
                                    iLineNumber, strLine, "Expected selector, got \"" + c + "\"");
                        }
                        break;

                    case ExpectingOpenBrace:
                        if (c == '{') {
                            tpsCss = ParseStates.ExpectingRuleKey;
                        } else if (c == '/') {
                            stackState.push(ParseStates.ExpectingOpenBrace);
                            tpsCss = ParseStates.ExpectingCommentOpenComplete;
                        } else if (c != '\t' && c != ' ') {
                            throw new CssParseException(getName(),
                                    iLineNumber, strLine,
                                    "Expected open brace character, got \"" + c + "\"");
                        }
                        break;

                    case ExpectingRuleKey:
                        if (m_strValidChars.indexOf(c) != -1) {
                            strRuleKey += c;
                            tpsCss = ParseStates.GettingRuleKey;
                        } else if (c == '/') {
                            stackState.push(tpsCss);
                            tpsCss = ParseStates.ExpectingCommentOpenComplete;
                        } else if (c == '}') {
                            if (xoneCssRule != null) {
                                m_bundleRules.putParcelable(strSelector, xoneCssRule);
                                xoneCssRule = null;
                            }

                            tpsCss = ParseStates.ExpectingSelector;
                            strSelector = "";
                            strRuleKey = "";
                            strRuleValue = "";
                        } else if (!(c == '\t' || c == ' ')) {
                            throw new CssParseException(getName(),
                                    iLineNumber, strLine,
                                    "Expected new rule key character, got \"" + c + "\"");
                        }

                        break;

                    case GettingRuleKey:  // rest of the key, dots not allowed
                        // On the first character that is not part of the key, the scan below looks
                        // from that same position, across blanks and later lines, for the ':' that
                        // must follow.
                        if (m_strValidChars.indexOf(c) != -1 && c != '.') {
                            strRuleKey += c;
                        } else {
                            char cToken = 0;
                            String strNext = strLine;

                            while (strNext != null) {
                                // At the end of a line the next line replaces the current one, so
                                // the outer loop continues on that new line afterwards.
                                if (iLinePos >= iLineLen) {
                                    strNext = bufferedReader.readLine();
                                    if (strNext != null) {
                                        strLine = strNext;
                                        iLineLen = strLine.length();
                                        iLinePos = 0;
                                        iLineNumber++;
                                    }
                                } else if (strLine.charAt(iLinePos) == '\t' || strLine.charAt(iLinePos) == ' ') {
                                    iLinePos++;
                                } else {
                                    // The position is left on the token, so the for loop's
                                    // increment steps past the colon.
                                    cToken = strLine.charAt(iLinePos);
                                    break;
                                }
                            }

                            // If the stream ends, cToken stays 0 and this throws; a comment
                            // between the key and the colon also throws. For "color : red;" the
                            // blank stops the key at "color", the scan skips it and finds ':'.
                            if (cToken == ':') {
                                tpsCss = ParseStates.ExpectingRuleValue;
                            } else {
                                throw new CssParseException(getName(),
                                        iLineNumber, strLine,
                                        "Unexpected token while getting rule key, got\"" + cToken + "\"");
                            }
                        }

                        break;

                    case ExpectingRuleValue:
                        if (c == ';') {
                            String strMsg = "Unexpected blank value";
                            throw new CssParseException(getName(), iLineNumber, strLine, strMsg);
                        } else if (c == '}') {
                            String strMsg = "Unexpected end bracket value";
                            throw new CssParseException(getName(), iLineNumber, strLine, strMsg);
                        } else {
                            // The first character after the colon is kept even if it is blank, and
                            // values are never trimmed: "color: red;" stores the value " red".
                            strRuleValue += c;
                            tpsCss = ParseStates.GettingRuleValue;
                        }
                        break;

                    case GettingRuleValue:
                        if (c == ';') {
                            if (xoneCssRule == null) {
                                xoneCssRule = new XoneCssRule(strSelector);
                            }

                            // The key and value are added to the block's rule, which is created
                            // for the current selector on first use.
                            xoneCssRule.addRule(strRuleKey, strRuleValue);

                            tpsCss = ParseStates.ExpectingRuleKey;
                            strRuleKey = "";
                            strRuleValue = "";
                        } else if (c == '\\') {
                            // A backslash as the last character of a line is rejected, because the
                            // character it escapes would be on the next line.
                            if (iLinePos + 1 >= iLineLen) {
                                throw new CssParseException(getName(),
                                        iLineNumber, strLine, "Unexpected end of line after escape character");
                            }
                            char cToken = strLine.charAt(iLinePos + 1);

                            // Only "\:" is collapsed, so "a\:b" gives "a:b", while a backslash
                            // before any other character is kept and that character is handled on
                            // the next pass.
                            if (cToken == ':') {
                                strRuleValue += cToken;
                                // Skipping the escaped colon keeps the strict-mode colon check
                                // below from seeing it.
                                iLinePos++;
                            } else {
                                strRuleValue += c;
                            }
                        } else if (c == ':') {
                            // An unescaped colon inside a value usually means the previous
                            // declaration lacked its ';'; outside strict mode the colon is kept as
                            // value text.
                            if (m_bStrictMode) {
                                StringBuilder strMsg = new StringBuilder("Missing semicolon value terminator.");

                                if (!TextUtils.isEmpty(strSelector)) {
                                    strMsg.append("\nIn selector: ");
                                    strMsg.append(strSelector);
                                }

                                if (!TextUtils.isEmpty(strRuleKey)) {
                                    strMsg.append("\nIn CSS rule: ");
                                    strMsg.append(strRuleKey);
                                }

                                throw new CssParseException(getName(), iLineNumber, strLine, strMsg);
                            }

                            strRuleValue += c;
                        } else if (c == '}') {
                            // Outside strict mode the brace is kept as value text and the state
                            // does not change, so the block stays open until a later ';' and '}'.
                            if (m_bStrictMode) {
                                StringBuilder strMsg = new StringBuilder("Unexpected end bracket found while getting rule value. Missing semicolon value terminator?");

                                if (!TextUtils.isEmpty(strSelector)) {
                                    strMsg.append("\nIn selector: ");
                                    strMsg.append(strSelector);
                                }

                                if (!TextUtils.isEmpty(strRuleKey)) {
                                    strMsg.append("\nIn CSS rule: ");
                                    strMsg.append(strRuleKey);
                                }

                                throw new CssParseException(getName(), iLineNumber, strLine, strMsg);
                            }

                            strRuleValue += c;
                        } else {
                            strRuleValue += c;
                        }
                        break;

                    default:
                        // Every current state has a case above, so this is reached only if a state
                        // is added to the enum without one.
                        throw new CssParseException(getName(),
                                iLineNumber, strLine, "Unexpected parse state: " + tpsCss);
                }
            }
        }
    }

    public XoneCssRule getRuleBySelector(String strSelector) {
        // Looks up the exact selector text and returns null when no rule was stored under it.
        return m_bundleRules.getParcelable(strSelector);
    }

    public void addRule(String strSelector, XoneCssRule xoneCssRule) {
        // Replaces any rule already stored under the same selector.
        m_bundleRules.putParcelable(strSelector, xoneCssRule);
    }

    /**
     * Creates an empty, non-strict parser whose rules come only from addRule.
     */
    public XoneCssParser(String strName) {
        m_strName = strName;
        m_bStrictMode = false;

        m_bundleRules = new Bundle();
    }

    /**
     * Parses the whole stream during construction and closes it afterwards.
     */
    public XoneCssParser(String strName, InputStream inputStream, String strEncoding, boolean bStrictMode) throws IOException {
        m_strName = strName;
        m_bStrictMode = bStrictMode;

        m_bundleRules = new Bundle();

        parse(inputStream, strEncoding);
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    protected XoneCssParser(Parcel in) {
        m_strName = in.readString();
        // The fields are read in the same order writeToParcel writes them, and this class's loader
        // is used to rebuild the XoneCssRule entries in the bundle.
        m_bundleRules = in.readBundle(getClass().getClassLoader());
        m_bStrictMode = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_strName);
        dest.writeBundle(m_bundleRules);
        // The strict flag is written as the byte 1 or 0, and the constructor reads any nonzero
        // byte as true.
        dest.writeByte((byte) (m_bStrictMode ? 1 : 0));
    }

    /**
     * The Parcelable machinery uses this factory to rebuild parsers and arrays of them from a
     * Parcel.
     */
    public static final Creator<XoneCssParser> CREATOR = new Creator<XoneCssParser>() {
        @Override
        public XoneCssParser createFromParcel(Parcel in) {
            return new XoneCssParser(in);
        }

        @Override
        public XoneCssParser[] newArray(int size) {
            return new XoneCssParser[size];
        }
    };
    //endregion
}
