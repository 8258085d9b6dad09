package unnamed;

/**
 * Marks a registration under way: RegistrationTask puts one in MORANGE.registrationDialog while it runs, which
 * keeps startRegistration and activate from starting a second one.
 */
public class RegistrationDialog {
}
