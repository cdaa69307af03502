package coreservices.users;

/**
 * A user of the vehicle as published by the user list service.
 */
public interface UserData {
    int getVehicleId();

    String getMBBId();

    boolean isOfflineUser();
}
