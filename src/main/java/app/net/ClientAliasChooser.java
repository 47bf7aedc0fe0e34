package app.net;

import java.net.Socket;
import java.security.Principal;

/** Picks the client certificate alias offered to a server. */
public interface ClientAliasChooser
{
    String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket);
}
