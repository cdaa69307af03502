package domain.backend;

import com.google.protobuf.Message;

import domain.backend.authtime_v1.proto.AuthtimeV1RequestTimestampResponseV1M0B0;
import domain.backend.authtime_v1.proto.AuthtimeV1RequestTimestampV1M0B0;
import domain.backend.onlinekvs_v1.proto.OnlinekvsV1NotifyUpdatedKeyJobV2M0B1;
import domain.backend.onlinekvs_v1.proto.OnlinekvsV1NotifyUpdatedKeyRequestV1M0B1;
import domain.backend.onlinekvs_v1.proto.OnlinekvsV1NotifyUpdatedKeyResultV1M1B0;
import domain.backend.onlinekvs_v1.proto.OnlinekvsV1UpdateKeyV1M0B0;
import domain.backend.proto.GenericErrorV2;
import domain.backend.proto.TTBUNCONCTNotifyCustomerDataplanJobV1;
import domain.backend.proto.TTCCPCOStatusV1;
import domain.backend.proto.TTCCPCTCommunicationParametersV1;
import domain.backend.proto.TTIAACOCreateVehicleUserRequestV1;
import domain.backend.proto.TTIAACOUpdateVehicleUserListRequestV1;
import domain.backend.proto.TTIAACTCreateVehicleUserResponseV1;
import domain.backend.proto.TTIAACTUpdateVehicleUserListResponseV1;
import domain.backend.proto.TTIAACTVehicleUserNotificationV1;
import domain.backend.proto.TTVICOHashesV1;
import domain.backend.proto.TTVICOTransactionActivationReportV1;
import domain.backend.proto.TTVICOTruststoreUpdateReportTSCStatusV1;
import domain.backend.proto.TTVICOTruststoreUpdateRequestTSCV1;
import domain.backend.proto.TTVICOUploadVehicleInstalledBaseV1;
import domain.backend.proto.TTVICOVkmsDlcChallengeRequestV1;
import domain.backend.proto.TTVICOVkmsDlcDownloadRequestV1;
import domain.backend.proto.TTVICOVkmsDlcStatusFeedbackRequestV1;
import domain.backend.proto.TTVICOVkmsRegisterAndPairingRequestV1;
import domain.backend.proto.TTVICTHashesAckV1;
import domain.backend.proto.TTVICTRequestVehicleInstalledBaseV1;
import domain.backend.proto.TTVICTTransactionActivationAcknowledgeV1;
import domain.backend.proto.TTVICTTruststoreUpdateResponseTSCV1;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1;
import domain.backend.proto.TTVICTVkmsCertificateResponseV1;
import domain.backend.proto.TTVICTVkmsDlcChallengeResponseV1;
import domain.backend.proto.TTVICTVkmsDlcDownloadResponseV1;
import domain.backend.proto.WireMessageV3;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The protobuf messages of the WirelessCar backend by schema name.
 * A schema name is the name of the message's .proto file without ".proto", which is also the name
 * a sender puts into WireMessageV3.payloadSchemaName and into the HTTP content type.
 */
public class ProtobufHelper {

    private static final Map<String, Class<? extends Message>> sAllProtoMap;

    static {
        final Map<String, Class<? extends Message>> map = new LinkedHashMap<>();
        map.put("WireMessage_v3", WireMessageV3.class);
        map.put("GenericError_v2", GenericErrorV2.class);
        map.put("authtime_v1_RequestTimestamp_V1M0B0", AuthtimeV1RequestTimestampV1M0B0.RequestTimestamp.class);
        map.put("authtime_v1_RequestTimestampResponse_V1M0B0", AuthtimeV1RequestTimestampResponseV1M0B0.RequestTimestampResponse.class);
        map.put("onlinekvs_v1_NotifyUpdatedKeyJob_V2M0B1", OnlinekvsV1NotifyUpdatedKeyJobV2M0B1.NotifyUpdatedKeyJob.class);
        map.put("onlinekvs_v1_NotifyUpdatedKeyRequest_V1M0B1", OnlinekvsV1NotifyUpdatedKeyRequestV1M0B1.NotifyUpdatedKeyRequest.class);
        map.put("onlinekvs_v1_NotifyUpdatedKeyResult_V1M1B0", OnlinekvsV1NotifyUpdatedKeyResultV1M1B0.NotifyUpdatedKeyResult.class);
        map.put("onlinekvs_v1_UpdateKey_V1M0B0", OnlinekvsV1UpdateKeyV1M0B0.UpdateKey.class);
        map.put("TTBUNCON_CT_NotifyCustomerDataplanJob_v1", TTBUNCONCTNotifyCustomerDataplanJobV1.class);
        map.put("TTCCP_CO_Status_v1", TTCCPCOStatusV1.class);
        map.put("TTCCP_CT_CommunicationParameters_v1", TTCCPCTCommunicationParametersV1.class);
        map.put("TTIAA_CO_CreateVehicleUserRequest_v1", TTIAACOCreateVehicleUserRequestV1.class);
        map.put("TTIAA_CO_UpdateVehicleUserListRequest_v1", TTIAACOUpdateVehicleUserListRequestV1.class);
        map.put("TTIAA_CT_CreateVehicleUserResponse_v1", TTIAACTCreateVehicleUserResponseV1.class);
        map.put("TTIAA_CT_UpdateVehicleUserListResponse_v1", TTIAACTUpdateVehicleUserListResponseV1.class);
        map.put("TTIAA_CT_VehicleUserNotification_v1", TTIAACTVehicleUserNotificationV1.class);
        map.put("TTVI_CO_Hashes_v1", TTVICOHashesV1.class);
        map.put("TTVI_CO_TransactionActivationReport_v1", TTVICOTransactionActivationReportV1.class);
        map.put("TTVI_CO_TruststoreUpdateReportTSCStatus_v1", TTVICOTruststoreUpdateReportTSCStatusV1.class);
        map.put("TTVI_CO_TruststoreUpdateRequestTSC_v1", TTVICOTruststoreUpdateRequestTSCV1.class);
        map.put("TTVI_CO_UploadVehicleInstalledBase_v1", TTVICOUploadVehicleInstalledBaseV1.class);
        map.put("TTVI_CO_VkmsDlcChallengeRequest_v1", TTVICOVkmsDlcChallengeRequestV1.class);
        map.put("TTVI_CO_VkmsDlcDownloadRequest_v1", TTVICOVkmsDlcDownloadRequestV1.class);
        map.put("TTVI_CO_VkmsDlcStatusFeedbackRequest_v1", TTVICOVkmsDlcStatusFeedbackRequestV1.class);
        map.put("TTVI_CO_VkmsRegisterAndPairingRequest_v1", TTVICOVkmsRegisterAndPairingRequestV1.class);
        map.put("TTVI_CT_HashesAck_v1", TTVICTHashesAckV1.class);
        map.put("TTVI_CT_RequestVehicleInstalledBase_v1", TTVICTRequestVehicleInstalledBaseV1.class);
        map.put("TTVI_CT_TransactionActivationAcknowledge_v1", TTVICTTransactionActivationAcknowledgeV1.class);
        map.put("TTVI_CT_TruststoreUpdateResponseTSC_v1", TTVICTTruststoreUpdateResponseTSCV1.class);
        map.put("TTVI_CT_VehicleTransactionActivationTypeList_v1", TTVICTVehicleTransactionActivationTypeListV1.class);
        map.put("TTVI_CT_VehicleTransactionTypeList_v1", TTVICTVehicleTransactionTypeListV1.class);
        map.put("TTVI_CT_VkmsCertificateResponse_v1", TTVICTVkmsCertificateResponseV1.class);
        map.put("TTVI_CT_VkmsDlcChallengeResponse_v1", TTVICTVkmsDlcChallengeResponseV1.class);
        map.put("TTVI_CT_VkmsDlcDownloadResponse_v1", TTVICTVkmsDlcDownloadResponseV1.class);
        sAllProtoMap = Collections.unmodifiableMap(map);
    }

    private ProtobufHelper() {
    }

    /**
     * @return every message class by its schema name (unmodifiable)
     */
    public static Map<String, Class<? extends Message>> getAllProtoMap() {
        return sAllProtoMap;
    }
}
