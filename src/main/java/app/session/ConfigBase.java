package app.session;

/** Common base type of the configuration holders: the community constants and the policy store. */
public interface ConfigBase {
}
