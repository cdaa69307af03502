package domain.vehicle.v1.models;

public class UserGeneralStatus {

    private int mPostRunTimeInMinutes;

    public void setPostRunTimeInMinutes(int postRunTimeInMinutes) {
        mPostRunTimeInMinutes = postRunTimeInMinutes;
    }
}
