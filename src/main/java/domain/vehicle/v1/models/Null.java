package domain.vehicle.v1.models;

public class Null {
}
