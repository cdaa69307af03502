package domain.javasystem.v1.models;

public class ModemctrlRadioNetworkProviderIndds {
}
