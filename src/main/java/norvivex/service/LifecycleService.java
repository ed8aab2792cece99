package norvivex.service;

public interface LifecycleService {
    void init();

    void start();

    void stop();

    void reset();
}
