package norvivex.dc;

public interface Activity {
}
