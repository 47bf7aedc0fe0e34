package app.net;

import android.content.Context;

/** Decides whether a server certificate that failed verification may be used. */
public interface AliasAuthorizer
{
    boolean checkTrustedCertificate(AuthRequest request, Context context);
}
