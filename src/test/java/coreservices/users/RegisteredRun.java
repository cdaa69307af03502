package coreservices.users;

import coreservices.configuration.ProgramRun;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelist.ServiceListResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.HttpOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceListType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

import standins.Backend;
import standins.backend.ConfigurationAnswers;
import standins.backend.Models;
import standins.backend.RegistrationAnswers;
import standins.backend.TokenAnswers;
import standins.backend.UserAnswers;
import standins.peer.CaimanResponders;
import standins.peer.ModemResponders;
import standins.peer.SfsResponders;

/**
 * The program as the README starts it, in this JVM, registered: the vehicle/system peer (modem, SFS, CAIMAN), the
 * backend stand-in with the registration, token and user answers; the vehicle reports clamp 15, time, its VIN and ECU
 * numbers, and the CSA register and pairing runs. The service list the backend then gives the unit holds the services
 * a test names, with their HTTP operations (CloudMessageConfig.json and CloudJobConfig.json; at the URLs the backend
 * stand-in hands out).
 */
public final class RegisteredRun {
    public static final String VIN = ProgramRun.VIN;
    public static final long TIMEOUT = 20000;
    private static final String DIAGNOSTIC_ADDRESS = "0075";

    private RegisteredRun() {
    }

    /** Starts the stand-ins and the program and waits until the unit is registered with these services. */
    public static void start(String... serviceIds) throws Exception {
        // the backend's service list for the unit: the service list service and the services of the test
        ServiceListType serviceList = Models.create(ServiceListType.class);
        Models.set(serviceList, "id", DIAGNOSTIC_ADDRESS);
        Models.add(serviceList, "service", ConfigurationAnswers.serviceListService());
        for (ServiceType service : services(Arrays.asList(serviceIds))) {
            Models.add(serviceList, "service", service);
        }
        ServiceListCollectionType collection = Models.create(ServiceListCollectionType.class);
        Models.add(collection, "serviceList", serviceList);
        ServiceListResponse response = Models.create(ServiceListResponse.class);
        Models.set(response, "serviceListCollection", collection);
        String eTag = "\"" + Integer.toHexString(Arrays.toString(serviceIds).hashCode()) + "\"";
        ProgramRun.start(() -> {
            ModemResponders.install();
            SfsResponders.install();
            CaimanResponders.install();
            RegistrationAnswers.install();
            UserAnswers.install();
            TokenAnswers.install();
            ConfigurationAnswers.install();
            // (after the configuration answers; the unit asks once it is registered)
            Backend.handle("InstalledBaseGetRequest", request -> eTag.equals(request.header("If-None-Match"))
                    ? Backend.Reply.status(304) : Backend.Reply.model(request, response).header("ETag", eTag));
        });
        ProgramRun.await(30000, "userListService", "provisioningService");
        ProgramRun.vehicleReady(TIMEOUT);
        if (!ProgramRun.awaitModCommunicationState(2, 90000)) {
            throw new AssertionError("not registered");
        }
        // the provisioning misses the data connection that is up at its start (see the report): the modem's data call
        // drops and comes back
        ModemResponders.setDataCallStatus(0);
        ModemResponders.setDataCallStatus(5);
    }

    public static void stop() throws Exception {
        ProgramRun.stop();
    }

    /** The services with one HTTP operation at the stand-in's URL per HTTP entry of the shipped cloud configs. */
    @SuppressWarnings("unchecked")
    private static List<ServiceType> services(List<String> serviceIds) throws Exception {
        List<ServiceType> services = new ArrayList<>();
        for (String serviceId : serviceIds) {
            ServiceType service = Models.create(ServiceType.class);
            Models.set(service, "serviceId", serviceId);
            for (String file : new String[] {"CloudMessageConfig.json", "CloudJobConfig.json"}) {
                Map<String, Object> config = (Map<String, Object>) JSON.parse(new String(
                        Files.readAllBytes(Paths.get("config", file)), StandardCharsets.UTF_8));
                for (Object item : (Object[]) config.get("configList")) {
                    Map<String, Object> entry = (Map<String, Object>) item;
                    if (serviceId.equals(entry.get("serviceId")) && "HTTP".equals(entry.get("protocol"))) {
                        HttpOperationType operation = Models.create(HttpOperationType.class);
                        Models.set(operation, "id", entry.get("operationId"));
                        Models.set(operation, "url", UserAnswers.withUser(
                                Backend.url(serviceId, (String) entry.get("operationId")), serviceId));
                        Models.add(service, "httpOperation", operation);
                    }
                }
            }
            services.add(service);
        }
        return services;
    }
}
