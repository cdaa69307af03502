/*
 * Static mappers that build user records from three other API models. A vehicle-user update
 * message and a primary-user job each become a UserType, and a backend user profile becomes a
 * vehicle UserElement. Each mapper returns null when its input is null or does not qualify: the
 * message has no metadata, or the job's role is not primary. Nomination dates come either from ISO
 * text with a trailing 'Z', read as UTC, or from epoch milliseconds.
 */
package coreservices.users.util;

import coreservices.users.UserRoleEnum;
import coreservices.users.UserStatusEnum;

import domain.backend.atc.v1_0.models.users.UpdatePrimaryUserJob;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleStatusType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.SecurityLevelType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.SpinStatusType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata.UserType;
import domain.backend.mbb.v1.models.vehicleusers_v2.proto.VehicleusersV2UpdateVehicleUserJobV1M0B1;
import domain.backend.proto.UserProfile;
import domain.vehicle.v1.models.UserElement;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import mitetec.util.Log;

/**
 * Mapping Utility to map between form different API definitions.
 */
public class UserDataTypeConverter
{
    private static final String LOG_TAG = "DataTypeConverter";

    /**
     * Returns null unless the message is non-null and has metadata. The deleted, in-vehicle and
     * push flags come from the metadata, and the remaining fields come from the message itself.
     */
    public static UserType convertUpdateVehicleUserToUserType(VehicleusersV2UpdateVehicleUserJobV1M0B1.UpdateVehicleUser updateVehicleUser)
    {
        Log.d(LOG_TAG, "At onmessage convertUpdateVehicleUserToUserType - updateVehicleUser: " + updateVehicleUser);

        if (null != updateVehicleUser && updateVehicleUser.hasMetadata())
        {
            UserType userType = new UserType();

            userType.setDeletedInBackend(updateVehicleUser.getMetadata().getDeletedInBackend());
            userType.setIdPID(updateVehicleUser.getMetadata().getIdPID());
            userType.setIsInVehicle(updateVehicleUser.getMetadata().getIsInVehicle());
            userType.setMbbUserId(updateVehicleUser.getMbbUserId());
            // Starts as null and stays null when the date is absent, empty or cannot be parsed.
            userType.setPuNominationDate(null);

            // Text shaped like yyyy-MM-ddTHH:mm:ssZ parses. An offset such as +01:00 in place of
            // the literal Z fails and only logs the problem.
            if (null != updateVehicleUser.getPuNominationDate() && !updateVehicleUser.getPuNominationDate().isEmpty())
            {
                // ISO local date time followed by a literal 'Z'
                DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
                        .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                        .appendLiteral("Z")
                        .toFormatter();

                try
                {
                    LocalDateTime puNominationDate = LocalDateTime.parse(updateVehicleUser.getPuNominationDate(), dateTimeFormatter);
                    // ZoneId "Z" is UTC, so the parsed local time is taken as a UTC instant before
                    // it becomes a GregorianCalendar.
                    userType.setPuNominationDate(GregorianCalendar.from(ZonedDateTime.of(puNominationDate, ZoneId.of("Z"))));
                }
                catch (DateTimeParseException ex)
                {
                    Log.d(LOG_TAG, "Error parsing puNominationDate: " + updateVehicleUser.getPuNominationDate());
                }
            }
            userType.setPushToVehicle(updateVehicleUser.getMetadata().getPushToVehicle());
            // Role, security level, spin status and status text are mapped through each enum's
            // fromString.
            userType.setRole(RoleType.fromString(updateVehicleUser.getRole()));
            userType.setSecurityLevel(SecurityLevelType.fromString(updateVehicleUser.getSecurityLevel()));
            userType.setSpinLockedWaitingTimeInSeconds(updateVehicleUser.getSpinLockedWaitingTime());
            userType.setSpinStatus(SpinStatusType.fromString(updateVehicleUser.getSpinStatus()));
            userType.setSsoId(updateVehicleUser.getSsoId());
            userType.setStatus(RoleStatusType.fromString(updateVehicleUser.getStatus()));

            return userType;
        }
        else
        {
            return null;
        }
    }

    /**
     * Copies the profile's sub, nickname, picture tag and mapped role. Spin status and security
     * mode are set to fixed values whatever the profile holds.
     */
    public static UserElement convertsUserProfileToUserElement(UserProfile userProfile)
    {
        if (null != userProfile)
        {
            UserElement userElement = new UserElement();
            userElement.setIdentityProviderId(userProfile.getSub());
            // Reads back the value just set from sub, so the MBB id always equals the identity
            // provider id.
            userElement.setMbbId(userElement.getIdentityProviderId());
            userElement.setNickName(userProfile.getNickname());
            userElement.setUserRole(UserRoleEnum.fromBackendRole(userProfile.getRole()).getUserRoleVal());
            userElement.setSpinStatus(1);
            userElement.setSecurityModeActive(false);
            userElement.setPictureTag(userProfile.getPictureTag());

            return userElement;
        }
        else
        {
            Log.d(LOG_TAG, "At convertTTIAACTCreateVehicleUserResponseToUserElement - userProfile is NULL");
            return null;
        }
    }

    /**
     * Only a job whose role maps to PRIMARY is converted; any other role, or a null job, returns
     * null. The SSO id fills both the IdP id and the SSO id.
     */
    public static UserType convertUpdatePrimaryUserJobToUserType(UpdatePrimaryUserJob primaryUser)
    {
        Log.d(LOG_TAG, "At convertUpdatePrimaryUserJobToUserType - primaryUser: " + primaryUser);

        if (null != primaryUser && UserRoleEnum.PRIMARY.equals(UserRoleEnum.fromString(primaryUser.getRole())))
        {
            UserType userType = new UserType();

            userType.setMbbUserId(primaryUser.getMbbId());
            userType.setIdPID(primaryUser.getSsoId());
            userType.setSsoId(primaryUser.getSsoId());
            userType.setPuNominationDate(null);

            // An epoch-millisecond value of 0 means no enrollment date, so the nomination date
            // stays null.
            if (0L != primaryUser.getDateOfEnrollment())
            {
                Calendar calendar = Calendar.getInstance();
                // The calendar uses the default time zone, but setting epoch milliseconds keeps
                // the same instant.
                calendar.setTimeInMillis(primaryUser.getDateOfEnrollment());
                userType.setPuNominationDate(calendar);
            }

            // Only a DEACTIVATED status sets the deleted flag; in every other case the flag is not
            // set here.
            if (UserStatusEnum.DEACTIVATED.equals(UserStatusEnum.fromString(primaryUser.getStatus())))
            {
                userType.setDeletedInBackend(true);
            }

            // Fixed values
            userType.setStatus(RoleStatusType.ENABLED);
            // Status, role, push flag, spin waiting time and spin status are fixed for every
            // primary user. The status is ENABLED even when the job is deactivated.
            userType.setRole(RoleType.PRIMARYUSER);
            userType.setPushToVehicle(true);
            userType.setSpinLockedWaitingTimeInSeconds(0L);
            userType.setSpinStatus(SpinStatusType.NONE);

            Log.d(LOG_TAG, "Finishing convertUpdatePrimaryUserJobToUserType - userType: " + userType);

            return userType;
        }
        else
        {
            return null;
        }
    }
}
