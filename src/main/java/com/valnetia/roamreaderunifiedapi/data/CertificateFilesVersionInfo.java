/*
 * Holds version details for seven certificate-related files and four certificate descriptors, all
 * built from strings and rendered as JSON. The nested Builder collects values on a private, empty
 * instance, passing each string through FileVersionInfo.newInstance or
 * CertificateInfo.newInstance. build() then copies those eleven references into a new instance.
 * equals and hashCode cover the same eleven fields and treat null as a value of its own. toString
 * parses each non-null field's string form as JSON and nests it under the matching key constant.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates certificate information, flrc, fsrc, alrc, asrc, brc versions.
 */
public class CertificateFilesVersionInfo implements Serializable
{
    /**
     * Certificate files constants
     */
    public static final String FLRC_VERSION = "flrc_version";
    /**
     * These keys are used only by toString, one per field, so renaming one changes the JSON that
     * readers of that output see.
     */
    public static final String FSRC_VERSION = "fsrc_version";
    public static final String ALRC_VERSION = "alrc_version";
    public static final String ASRC_VERSION = "asrc_version";
    public static final String BRC_VERSION = "brc_version";
    public static final String ERC_VERSION = "erc_version";
    public static final String TARC_VERSION = "tarc_version";

    public static final String IMS_ROOT_CA = "ims_root_ca";

    public static final String RKMS_SIGNING_CERTIFICATE = "rkms_signing_certificate";
    public static final String RKMS_ENCRYPTION_CERTIFICATE = "rkms_encryption_certificate";
    public static final String CUSTOMER_CERTIFICATE = "customer_certificate";

    /**
     * Each version field stays null until its builder method or setter is called. A null field is
     * left out of toString and equals only another null. Because the class is Serializable, any
     * non-null value held here must itself be serializable for Java serialization to succeed.
     */
    private FileVersionInfo flrcVersion;
    private FileVersionInfo fsrcVersion;
    private FileVersionInfo alrcVersion;
    private FileVersionInfo asrcVersion;
    private FileVersionInfo brcVersion;
    private FileVersionInfo ercVersion;
    private FileVersionInfo tarcVersion;

    /**
     * Certificate descriptor fields, handled in equals, hashCode and toString exactly like the
     * version fields.
     */
    private CertificateInfo imsRootCa;
    private CertificateInfo rkmsSigningCertificate;
    private CertificateInfo rkmsEncryptionCertificate;
    private CertificateInfo customerCertificate;

    /**
     * Only the Builder calls this, to get a blank instance on which it collects values through the
     * public setters.
     */
    private CertificateFilesVersionInfo()
    {
    }

    /**
     * Copies each field reference from the builder's working instance, so the built object has its
     * own field slots. Later builder calls change the builder's instance, not one already built,
     * though both still refer to the same value objects.
     */
    private CertificateFilesVersionInfo(Builder builder)
    {
        flrcVersion = builder.info.getFlrcVersion();
        fsrcVersion = builder.info.getFsrcVersion();
        alrcVersion = builder.info.getAlrcVersion();
        asrcVersion = builder.info.getAsrcVersion();
        brcVersion = builder.info.getBrcVersion();
        ercVersion = builder.info.getErcVersion();
        tarcVersion = builder.info.getTarcVersion();

        imsRootCa = builder.info.getImsRootCa();
        rkmsSigningCertificate = builder.info.getRkmsSigningCertificate();
        rkmsEncryptionCertificate = builder.info.getRkmsEncryptionCertificate();
        customerCertificate = builder.info.getCustomerCertificate();
    }

    public FileVersionInfo getAlrcVersion()
    {
        return alrcVersion;
    }

    public FileVersionInfo getAsrcVersion()
    {
        return asrcVersion;
    }

    public FileVersionInfo getBrcVersion()
    {
        return brcVersion;
    }

    public CertificateInfo getCustomerCertificate()
    {
        return customerCertificate;
    }

    public FileVersionInfo getErcVersion()
    {
        return ercVersion;
    }

    public FileVersionInfo getFlrcVersion()
    {
        return flrcVersion;
    }

    public FileVersionInfo getFsrcVersion()
    {
        return fsrcVersion;
    }

    public CertificateInfo getImsRootCa()
    {
        return imsRootCa;
    }

    public CertificateInfo getRkmsEncryptionCertificate()
    {
        return rkmsEncryptionCertificate;
    }

    public CertificateInfo getRkmsSigningCertificate()
    {
        return rkmsSigningCertificate;
    }

    public FileVersionInfo getTarcVersion()
    {
        return tarcVersion;
    }

    /**
     * The setters are public, so an instance can still be changed after build(). Changing a field
     * of an instance already used as a hash key changes its hashCode.
     */
    public void setAlrcVersion(FileVersionInfo alrcVersion)
    {
        this.alrcVersion = alrcVersion;
    }

    public void setAsrcVersion(FileVersionInfo asrcVersion)
    {
        this.asrcVersion = asrcVersion;
    }

    public void setBrcVersion(FileVersionInfo brcVersion)
    {
        this.brcVersion = brcVersion;
    }

    public void setCustomerCertificate(CertificateInfo customerCertificate)
    {
        this.customerCertificate = customerCertificate;
    }

    public void setErcVersion(FileVersionInfo ercVersion)
    {
        this.ercVersion = ercVersion;
    }

    public void setFlrcVersion(FileVersionInfo valueOf)
    {
        this.flrcVersion = valueOf;
    }

    public void setFsrcVersion(FileVersionInfo fsrcVersion)
    {
        this.fsrcVersion = fsrcVersion;
    }

    public void setImsRootCa(CertificateInfo imsRootCa)
    {
        this.imsRootCa = imsRootCa;
    }

    public void setRkmsEncryptionCertificate(CertificateInfo rkmsEncryptionCertificate)
    {
        this.rkmsEncryptionCertificate = rkmsEncryptionCertificate;
    }

    public void setRkmsSigningCertificate(CertificateInfo rkmsSigningCertificate)
    {
        this.rkmsSigningCertificate = rkmsSigningCertificate;
    }

    public void setTarcVersion(FileVersionInfo tarcVersion)
    {
        this.tarcVersion = tarcVersion;
    }

    /**
     * Builder for CertificateFilesVersionInfo instances
     */
    public static class Builder
    {
        /**
         * The working instance is created once per Builder and kept across build() calls. A second
         * build() therefore carries over every field set before the first.
         */
        private CertificateFilesVersionInfo info;

        public Builder()
        {
            info = new CertificateFilesVersionInfo();
        }

        /**
         * Each version method converts its string with FileVersionInfo.newInstance and returns
         * this for chaining. Calling the same method twice keeps only the last value.
         */
        public Builder alrcVersion(String alrcVersion)
        {
            info.setAlrcVersion(FileVersionInfo.newInstance(alrcVersion));
            return this;
        }

        public Builder asrcVersion(String asrcVersion)
        {
            info.setAsrcVersion(FileVersionInfo.newInstance(asrcVersion));
            return this;
        }

        public Builder brcVersion(String brcVersion)
        {
            info.setBrcVersion(FileVersionInfo.newInstance(brcVersion));
            return this;
        }

        /**
         * Can be called at any point; fields never set stay null in the result.
         */
        public CertificateFilesVersionInfo build()
        {
            return new CertificateFilesVersionInfo(this);
        }

        /**
         * The four certificate methods parse their string with CertificateInfo.newInstance rather
         * than FileVersionInfo.newInstance.
         */
        public Builder customerCertificate(String customerCertificate)
        {
            info.setCustomerCertificate(CertificateInfo.newInstance(customerCertificate));
            return this;
        }

        public Builder ercVersion(String ercVersion)
        {
            info.setErcVersion(FileVersionInfo.newInstance(ercVersion));
            return this;
        }

        public Builder flrcVersion(String flrcVersion)
        {
            info.setFlrcVersion(FileVersionInfo.newInstance(flrcVersion));
            return this;
        }

        public Builder fsrcVersion(String fsrcVersion)
        {
            info.setFsrcVersion(FileVersionInfo.newInstance(fsrcVersion));
            return this;
        }

        public Builder imsRootCa(String imsRootCa)
        {
            info.setImsRootCa(CertificateInfo.newInstance(imsRootCa));
            return this;
        }

        public Builder rkmsEncryptionCertificate(String rkmsEncryptionCertificate)
        {
            info.setRkmsEncryptionCertificate(CertificateInfo.newInstance(rkmsEncryptionCertificate));
            return this;
        }

        public Builder rkmsSigningCertificate(String rkmsSigningCertificate)
        {
            info.setRkmsSigningCertificate(CertificateInfo.newInstance(rkmsSigningCertificate));
            return this;
        }

        public Builder tarcVersion(String tarcVersion)
        {
            info.setTarcVersion(FileVersionInfo.newInstance(tarcVersion));
            return this;
        }
    }

    /**
     * Objects are equal only when they have the exact same runtime class, so a subclass instance
     * never equals a base instance. After that, each of the eleven fields must be null on both
     * sides or equal by its own equals.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        CertificateFilesVersionInfo other = (CertificateFilesVersionInfo) obj;
        if (flrcVersion == null)
        {
            if (other.flrcVersion != null)
            {
                return false;
            }
        }
        else if (!flrcVersion.equals(other.flrcVersion))
        {
            return false;
        }
        if (fsrcVersion == null)
        {
            if (other.fsrcVersion != null)
            {
                return false;
            }
        }
        else if (!fsrcVersion.equals(other.fsrcVersion))
        {
            return false;
        }
        if (alrcVersion == null)
        {
            if (other.alrcVersion != null)
            {
                return false;
            }
        }
        else if (!alrcVersion.equals(other.alrcVersion))
        {
            return false;
        }
        if (asrcVersion == null)
        {
            if (other.asrcVersion != null)
            {
                return false;
            }
        }
        else if (!asrcVersion.equals(other.asrcVersion))
        {
            return false;
        }
        if (brcVersion == null)
        {
            if (other.brcVersion != null)
            {
                return false;
            }
        }
        else if (!brcVersion.equals(other.brcVersion))
        {
            return false;
        }
        if (ercVersion == null)
        {
            if (other.ercVersion != null)
            {
                return false;
            }
        }
        else if (!ercVersion.equals(other.ercVersion))
        {
            return false;
        }
        if (tarcVersion == null)
        {
            if (other.tarcVersion != null)
            {
                return false;
            }
        }
        else if (!tarcVersion.equals(other.tarcVersion))
        {
            return false;
        }
        if (imsRootCa == null)
        {
            if (other.imsRootCa != null)
            {
                return false;
            }
        }
        else if (!imsRootCa.equals(other.imsRootCa))
        {
            return false;
        }
        if (rkmsSigningCertificate == null)
        {
            if (other.rkmsSigningCertificate != null)
            {
                return false;
            }
        }
        else if (!rkmsSigningCertificate.equals(other.rkmsSigningCertificate))
        {
            return false;
        }
        if (rkmsEncryptionCertificate == null)
        {
            if (other.rkmsEncryptionCertificate != null)
            {
                return false;
            }
        }
        else if (!rkmsEncryptionCertificate.equals(other.rkmsEncryptionCertificate))
        {
            return false;
        }
        // The result of the last field's comparison is returned directly, which ends the chain of
        // checks.
        if (customerCertificate == null)
        {
            return other.customerCertificate == null;
        }
        else
        {
            return customerCertificate.equals(other.customerCertificate);
        }
    }

    /**
     * Combines the same eleven fields in the same order that equals checks them, so equal objects
     * hash alike. Each step multiplies the running value by 31 before adding the field's hash.
     * This means that swapping two values between fields usually changes the hash. For an all-null
     * instance the running value goes 1, 31, 961 and so on, wrapping on int overflow.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((flrcVersion == null) ? 0 : flrcVersion.hashCode());
        result = prime * result + ((fsrcVersion == null) ? 0 : fsrcVersion.hashCode());
        result = prime * result + ((alrcVersion == null) ? 0 : alrcVersion.hashCode());
        result = prime * result + ((asrcVersion == null) ? 0 : asrcVersion.hashCode());
        result = prime * result + ((brcVersion == null) ? 0 : brcVersion.hashCode());
        result = prime * result + ((ercVersion == null) ? 0 : ercVersion.hashCode());
        result = prime * result + ((tarcVersion == null) ? 0 : tarcVersion.hashCode());

        result = prime * result + ((imsRootCa == null) ? 0 : imsRootCa.hashCode());
        result = prime * result + ((rkmsSigningCertificate == null) ? 0 : rkmsSigningCertificate.hashCode());
        result = prime * result + ((rkmsEncryptionCertificate == null) ? 0 : rkmsEncryptionCertificate.hashCode());
        result = prime * result + ((customerCertificate == null) ? 0 : customerCertificate.hashCode());
        return result;
    }

    /**
     * Only non-null fields appear in the output. Each field's own toString must give JSON object
     * text, because it is parsed back with new JSONObject before being nested.
     */
    @Override
    public String toString()
    {
        // prepare a json object
        JSONObject deviceJSON = new JSONObject();
        // If a parse fails, the JSONException is printed and the fields put so far are still
        // returned. The output can therefore be a partial object instead of an error.
        try
        {
            if (flrcVersion != null)
            {
                deviceJSON.put(FLRC_VERSION, new JSONObject(flrcVersion.toString()));
            }
            if (fsrcVersion != null)
            {
                deviceJSON.put(FSRC_VERSION, new JSONObject(fsrcVersion.toString()));
            }
            if (alrcVersion != null)
            {
                deviceJSON.put(ALRC_VERSION, new JSONObject(alrcVersion.toString()));
            }
            if (asrcVersion != null)
            {
                deviceJSON.put(ASRC_VERSION, new JSONObject(asrcVersion.toString()));
            }
            if (brcVersion != null)
            {
                deviceJSON.put(BRC_VERSION, new JSONObject(brcVersion.toString()));
            }
            if (ercVersion != null)
            {
                deviceJSON.put(ERC_VERSION, new JSONObject(ercVersion.toString()));
            }
            if (tarcVersion != null)
            {
                deviceJSON.put(TARC_VERSION, new JSONObject(tarcVersion.toString()));
            }

            if (imsRootCa != null)
            {
                deviceJSON.put(IMS_ROOT_CA, new JSONObject(imsRootCa.toString()));
            }
            if (rkmsSigningCertificate != null)
            {
                deviceJSON.put(RKMS_SIGNING_CERTIFICATE, new JSONObject(rkmsSigningCertificate.toString()));
            }
            if (rkmsEncryptionCertificate != null)
            {
                deviceJSON.put(RKMS_ENCRYPTION_CERTIFICATE, new JSONObject(rkmsEncryptionCertificate.toString()));
            }
            if (customerCertificate != null)
            {
                deviceJSON.put(CUSTOMER_CERTIFICATE, new JSONObject(customerCertificate.toString()));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Turns backslash-slash sequences back into plain slashes, since the JSON writer may
        // escape forward slashes. This also changes any such sequence that was really part of a
        // value.
        return deviceJSON.toString().replace("\\/", "/");
    }
}
