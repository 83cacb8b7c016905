import java.util.Date;

// A trace point: position and time.
public record Point(Double latitude, Double longitude, Date time) {
}
