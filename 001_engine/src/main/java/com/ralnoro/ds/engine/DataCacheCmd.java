/*
 * JAXB-bound, serializable command that names a library and a table through two required
 * attributes on a DataCacheCmd root element. Fields are bound directly, and the isSet methods
 * report whether each attribute holds a value.
 */
package com.ralnoro.ds.engine;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DataCacheCmd")
public class DataCacheCmd implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * NormalizedStringAdapter replaces tab, carriage return and line feed characters with spaces
     * when the attribute is read; tableName is bound the same way.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    protected String libName;
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
    protected String tableName;

    public String getLibName() {
        return libName;
    }

    public void setLibName(String value) {
        libName = value;
    }

    /**
     * Null means the attribute was never set or read; an empty string still counts as set.
     */
    public boolean isSetLibName() {
        return libName != null;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String value) {
        tableName = value;
    }

    public boolean isSetTableName() {
        return tableName != null;
    }
}
