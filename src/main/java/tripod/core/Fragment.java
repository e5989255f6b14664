package tripod.core;

/**
 * Represent a molecular fragment. Its structure string is the field "FragmentStructure", and the
 * molecule made from it is kept as the external object (field ExtObj).
 */
public interface Fragment extends Entity {
}
