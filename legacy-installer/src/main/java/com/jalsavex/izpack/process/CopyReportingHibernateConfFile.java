/*
 * Sets up CopyHibernateConfFile with the prefix "reporting." when constructed.
 */
package com.jalsavex.izpack.process;

public class CopyReportingHibernateConfFile extends CopyHibernateConfFile {

    public CopyReportingHibernateConfFile() {
        setPrefix("reporting.");
    }

}
