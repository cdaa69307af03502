package domain.javasystem.v1.models;

public class EcallEmergencyNumbersIndds {

    private EmergencyNumbers mEmergencyNumbers;

    public EcallEmergencyNumbersIndds() {
    }

    public EcallEmergencyNumbersIndds(EmergencyNumbers emergencyNumbers) {
        mEmergencyNumbers = emergencyNumbers;
    }
}
