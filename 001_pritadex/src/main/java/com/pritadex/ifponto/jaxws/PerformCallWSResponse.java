/*
 * JAXB response wrapper for the performCallWSResponse message, carrying a single string result in
 * an element named return.
 */
package com.pritadex.ifponto.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "performCallWSResponse", namespace = "http://ifponto.pritadex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "performCallWSResponse", namespace = "http://ifponto.pritadex.com/")
public class PerformCallWSResponse {

    /**
     * The element has an empty namespace, so it is written unqualified under a qualified root.
     * FIELD access makes JAXB read this field directly rather than through the getter.
     */
    @XmlElement(name = "return", namespace = "")
    private java.lang.String _return;

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(java.lang.String _return) {
        this._return = _return;
    }

}
