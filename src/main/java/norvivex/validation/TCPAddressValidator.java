package norvivex.validation;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

/**
 * Accepts an IP address or a host name.
 */
public class TCPAddressValidator implements Validator {
    @Override
    public boolean isValid(String value) {
        return value != null && (InetAddresses.isInetAddress(value) || InternetDomainName.isValid(value));
    }
}
