/*
 * Accepts the panel input only when its first field names an existing directory containing
 * Output/ca.cacrt and Private/ca.cakey; any exception yields false.
 */
package com.izforge.izpack.util;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.panels.ProcessingClient;
import com.izforge.izpack.panels.Validator;

import java.io.File;

public class CertToolValidator implements Validator {
    public boolean validate(ProcessingClient client) 
    {
        boolean valid = false;
        try
        {            
        	            
            // Trimming drops spaces typed around the path; a null field value throws here and ends
            // in the catch below.
            String CertToolPath = client.getFieldContents(0).trim();
            File CertToolFolder = new File(CertToolPath);
            
            // A path that is missing or names a plain file stops here, leaving valid false.
            if (CertToolFolder.exists() && CertToolFolder.isDirectory())
            {                
                // A valid folder holds both the CA certificate and the CA private key
                File caCertificate = new File(CertToolPath + "/Output/ca.cacrt"); 
                File caPrivateKey = new File(CertToolPath + "/Private/ca.cakey");
                
                if ( (caCertificate.exists()) && (caPrivateKey.exists())
                        )
                {                    
                    valid = true;
                }
            }
            
        }catch(Exception ex)
        {
            // Any exception is traced and becomes a rejection rather than propagating to the
            // caller.
            Debug.trace(ex.getMessage());
            valid = false;
        }
        return valid;                                
    }

}
