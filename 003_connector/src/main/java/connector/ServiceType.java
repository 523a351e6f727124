/*
 * Fixes three service kinds, each pairing a short name with a schema-name fragment and the name of
 * its settings element. All values are set in the constructor and exposed only through getters.
 */
package connector;

public enum ServiceType {
    
    RECEPT("erecept", "Cuer","broker"),
    POUKAZ("epoukaz", "Cuep", "brokerPoukaz"),
    OCKOVANI("eockovani", "Cuzo", "brokerOckovani");

    private String name;
    private String schemaName;
    private String settingsElement;
    
    /**
     * Each constant passes its three strings in this order: name, schema name, settings element.
     */
    ServiceType(String name, String schemaName, String settingsElement) {
        this.name = name;
        this.schemaName = schemaName;
        this.settingsElement = settingsElement;
    }
    public String getName() {
        return name;
    }

    public String getSchemaName() {
        return schemaName;
    }  

    public String getSettingsElement() {
        return settingsElement;
    }  
}
