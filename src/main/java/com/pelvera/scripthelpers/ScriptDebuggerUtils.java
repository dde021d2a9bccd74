package com.pelvera.scripthelpers;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import xone.utils.StringUtils;

/**
 * Utilidades para la generación del Node Id para el debugger y profiling
 */
 public class ScriptDebuggerUtils {
    /**
     * Builds the debugger path of a node. Repeated siblings get a 1-based index and single nodes
     * get their name attribute. Ancestors are then prefixed until one whose parent is named
     * "coll". Requires the node to have a parent.
     */
    public static String GenerateFunctionName(IXmlNode node) {
        //Lógica para generación del nombre
        StringBuilder sbName = new StringBuilder();

        //Verificamos si está en una colección. Los elementos de colección se nombran como [n]
        IXmlNodeList parentChilds = node.getParentNode().SelectNodes(node.getName());

        // More than one sibling with this name means a repeated element. Its position is 1-based,
        // e.g. the third one gives "[3]".
        if (parentChilds.count() != 1) {
            //Editar este IF para cambiar la lógica de qué nodos entran a estar nombrados por [n]
            sbName.append(node.getName());
            for (int x = 0; x < parentChilds.count(); x++) {
                if (parentChilds.get(x).equals(node)) {
                    if (sbName.length() > 0)
                        sbName.append("[");
                    sbName.append((x + 1));
                    sbName.append("]");
                    break;
                }
            }
        } else {
            //Estos nodos se nombran con atributo (callback)
            String callbackName = node.getAttrValue("name");
            //Incluyendo callback al nombre del nodo.
            sbName.append(node.getName());
            if (!StringUtils.IsEmptyString(callbackName)) {
                sbName.append("[@");
                sbName.append("name");
                sbName.append("='");
                sbName.append(callbackName);
                sbName.append("']");
            }
        }
        //Si el nodo tiene script, se expande con "/script"
        if (node.hasChildNodes() && node.getChildren() != null && node.getChildren().size() > 0 && node.SelectSingleNode("script") != null)
            sbName.append("/script");

        if (sbName.length() == 0)
            sbName.append(node.getName());

        IXmlNode curNode = node.getParentNode();
        while (curNode != null)
        {
            String name = curNode.getName();
            String callbackName = curNode.getAttrValue("name");
            //Verificación de nombre de colección
            if (!StringUtils.IsEmptyString(callbackName)) {
                name += "[@";
                name += "name";
                name += "='";
                name += callbackName;
                name += "']";
            }
            sbName.insert(0, "/");
            sbName.insert(0, name);

            curNode = curNode.getParentNode();
            if (curNode == null)
                break;

            // Example: "onclick" inside frame name="f" inside coll name="c" gives
            // "@c|//frame[@name='f']/onclick".
            String parentName = curNode.getName();

            // The walk stops at the first ancestor whose parent is a coll, and that coll's name
            // attribute becomes the "@...|//" prefix.
            if (parentName.equals("coll")) {
                sbName.insert(0, "|//");
                sbName.insert(0, curNode.getAttrValue("name"));
                sbName.insert(0, "@");
                break;
            }
            //Continuamos
            sbName.insert(0, "/");
        }
        return sbName.toString();
    }
}
