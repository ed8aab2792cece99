package norvivex.dc.common.restriction.operation;

public class LessThanOrEqualOperation implements Operation {
    @Override
    public boolean apply(long checked, long value) {
        return checked <= value;
    }
}
