package config;

/** The configuration source handed to {@link AppConfig#init(Class)}: this app keeps its settings in AppConfig's own stores. */
public class ConfigSource {
}
