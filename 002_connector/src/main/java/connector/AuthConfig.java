package connector;

import java.io.File;

/**
 * Identity container for the JWT bearer assertion.
 *
 * Values are taken from the configured Identity; the SSL certificate
 * is used as the JWT signing certificate.
 */
public final class AuthConfig {

    public final String pfxPath;
    public final String pfxPassword;
    public final String clientId;
    public final String tokenUrl;
    public final String scope;

    private AuthConfig(
        String pfxPath,
        String pfxPassword,
        String clientId,
        String tokenUrl,
        String scope
    ) {
        this.pfxPath = pfxPath;
        this.pfxPassword = pfxPassword;
        this.clientId = clientId;
        this.tokenUrl = tokenUrl;
        this.scope = scope;
    }

    /**
     * Build an AuthConfig from the constructed Identity instance, reusing
     * the SSL-cert credentials and the broker token URL. Scope is empty.
     */
    public static AuthConfig fromIdentity(Identity doctor) {
        String pfxPath = doctor.getFileSSLCert() + File.separator + doctor.getNameSSLCert();
        String pfxPassword = doctor.getPasswSSLCert();
        String clientId = doctor.getLoginUID();
        String tokenUrl = doctor.getBrokerToken();
        String scope = "";
        return new AuthConfig(pfxPath, pfxPassword, clientId, tokenUrl, scope);
    }
}
