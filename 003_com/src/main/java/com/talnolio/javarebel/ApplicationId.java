package com.talnolio.javarebel;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Identification details for an application.
 */
public class ApplicationId implements Serializable {

    /**
     * Application key. Does not include deployment name.
     */
    private final String applicationId;

    /**
     * Optional name for the submodule of the app.
     */
    private final String module;

    /**
     * Optional name for the deployment.
     */
    private final String deployment;

    /**
     * Constructs new instance of {@code ApplicationId}.
     *
     * @param applicationId application id
     * @param module module name
     * @param deployment deployment name
     */
    private ApplicationId(String applicationId, String module, String deployment) {
        // Only applicationId is required. A null module or deployment is left out of both text
        // forms.
        if (applicationId == null) {
            throw new IllegalArgumentException("'applicationId' is required");
        }

        this.applicationId = applicationId;
        this.module = module;
        this.deployment = deployment;
    }

    /**
     * Returns deployment key of the application, of the format
     * {@code applicationId-deployment}.
     * <p>
     * Does not include module name.
     *
     * @return deployment key
     */
    public String toDeploymentKey() {
        // With id "shop", module "web" and deployment "prod", this gives "shop-prod". With
        // deployment null, it gives "shop".
        StringBuffer bfr = new StringBuffer(applicationId);
        if (deployment != null) {
            bfr.append("-").append(deployment);
        }

        return bfr.toString();
    }

    /**
     * Gets the text representing the id.
     *
     * @return text representing the id.
     */
    public String toString() {
        // The same values give "shop-web-prod". With module null, the result is "shop-prod".
        StringBuffer bfr = new StringBuffer(applicationId);
        if (module != null) {
            bfr.append("-").append(module);
        }

        if (deployment != null) {
            bfr.append("-").append(deployment);
        }

        return bfr.toString();
    }

    /**
     * Return a hash code for the instance.
     *
     * @return hash code for the instance
     */
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // hashCode and equals use the same three fields, so equal ids hash alike. The field order
        // here only has to match nowhere else.
        result = PRIME * result + ((applicationId == null) ? 0 : applicationId.hashCode());
        result = PRIME * result + ((deployment == null) ? 0 : deployment.hashCode());
        result = PRIME * result + ((module == null) ? 0 : module.hashCode());

        return result;
    }

    /**
     * Checks equality of two application ids.
     *
     * @param o object to compare
     * @return true if object and current instance are same
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        // getClass() was compared above, so this cast cannot fail. A subclass instance is never
        // equal to an ApplicationId.
        ApplicationId other = (ApplicationId) o;
        if (applicationId == null) {
            if (other.applicationId != null) {
                return false;
            }
        }
        else if (!applicationId.equals(other.applicationId)) {
            return false;
        }
        if (deployment == null) {
            if (other.deployment != null) {
                return false;
            }
        }
        else if (!deployment.equals(other.deployment)) {
            return false;
        }
        if (module == null) {
            if (other.module != null) {
                return false;
            }
        }
        else if (!module.equals(other.module)) {
            return false;
        }

        return true;
    }

    /**
     * Creates a new ApplicationId from an XML element.
     *
     * @param element the element
     * @return the application id, or null if the element has no name
     */
    static ApplicationId fromElement(Element element) {
        String applicationId = XmlUtil.getChildText(element, "name");
        String module = XmlUtil.getChildText(element, "module");
        String deployment = XmlUtil.getChildText(element, "deployment");
        // A missing <name> yields null instead of an exception, so the constructor check is never
        // reached from here. The module and deployment already read are discarded.
        if (applicationId == null) {
            return null;
        }
        return new ApplicationId(applicationId, module, deployment);
    }
}
