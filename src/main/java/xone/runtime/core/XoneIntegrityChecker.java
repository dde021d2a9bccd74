package xone.runtime.core;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.xml.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Locale;

import xone.utils.StringUtils;

/**
 * Checks application files against xonefileinfo.xml: each "file" node gives a file "name" and
 * the "md5" its content must have. Files the list does not name are not checked.
 */
public class XoneIntegrityChecker {
    private final Hashtable<String, String> m_lstHashes = new Hashtable<String, String>();

    public XoneIntegrityChecker(XmlDocument doc) {
        IXmlNode root = doc == null ? null : doc.getRootNode();
        if (root == null)
            return;
        IXmlNodeList files = root.SelectNodes("file");
        if (files == null)
            return;
        for (int i = 0; i < files.count(); i++) {
            IXmlNode file = files.get(i);
            String strName = file.getAttrValue("name");
            String strHash = file.getAttrValue("md5");
            if (!StringUtils.IsEmptyString(strName) && !StringUtils.IsEmptyString(strHash))
                m_lstHashes.put(strName.toLowerCase(Locale.US), strHash.toLowerCase(Locale.US));
        }
    }

    /**
     * False when the file is listed and missing, unreadable or changed.
     */
    public boolean checkFileIntegrity(String strFileName, String strAppPath) {
        if (StringUtils.IsEmptyString(strFileName))
            return true;
        String strExpected = m_lstHashes.get(new File(strFileName).getName().toLowerCase(Locale.US));
        if (strExpected == null)
            return true;
        File file = new File(strFileName);
        if (!file.isAbsolute() && !StringUtils.IsEmptyString(strAppPath))
            file = new File(strAppPath, strFileName);
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = is.read(buffer)) > 0)
                md.update(buffer, 0, nRead);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString().equals(strExpected);
        } catch (Exception e) {
            return false;
        }
    }
}
