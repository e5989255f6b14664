/*
 * A bean of three string properties, filled one by one through the setters after the no-argument
 * constructor; each property is stored unchecked and stays null until set.
 */
package gov.nih.ncgc.util.authentication;

/**
 * A person's name, email and phone.
 */
public class Contact {
    private String name;
    private String email;
    private String phone;

    public Contact() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // Null properties print as the word null, e.g. a contact with only its name set to x
        // prints {name=x,email=null,phone=null}.
        return "{name=" + name + ",email=" + email + ",phone=" + phone + "}";
    }
}
