package norvivex.plugins.bridge;

/**
 * Providers a bridge names in the "br" config value of its users and channels.
 */
public enum ProviderType {
    TlsNorvivex,
    TetraDamm,
    TetraHytera,
    TetraPeiSepura,
    DmrHytera,
    Web,
    MototrboXCMP,
    KenwoodNxdn,
    KenwoodNxdnT;

    /**
     * The "br" value is the constant's name.
     */
    public String getValue() {
        return name();
    }
}
