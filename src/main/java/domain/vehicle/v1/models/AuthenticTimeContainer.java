package domain.vehicle.v1.models;

public class AuthenticTimeContainer {

    private String mAuthTime;
    private int mStatusCode;

    public AuthenticTimeContainer() {
    }

    public AuthenticTimeContainer(String authTime, int statusCode) {
        mAuthTime = authTime;
        mStatusCode = statusCode;
    }

    public void setAuthTime(String authTime) {
        mAuthTime = authTime;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }
}
