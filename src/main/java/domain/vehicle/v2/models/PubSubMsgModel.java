package domain.vehicle.v2.models;

public class PubSubMsgModel {
}
