package domain.vehicle.v1.models;

public class AuthenticTimeResp {

    private String mAuthTime;
    private int mStatusCode;

    public AuthenticTimeResp() {
    }

    public AuthenticTimeResp(String authTime, int statusCode) {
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
