// Stand-in for the Matter (CHIP) controller library (chip.devicecontroller), which no registry
// here serves: the application structs of the ApplicationBasic and ApplicationLauncher clusters.
package chip.devicecontroller;

public class ChipStructs {

    public static class ApplicationBasicClusterApplicationStruct {
        public Integer catalogVendorID;
        public String applicationID;

        public ApplicationBasicClusterApplicationStruct(Integer catalogVendorID, String applicationID) {
            this.catalogVendorID = catalogVendorID;
            this.applicationID = applicationID;
        }

        @Override
        public String toString() {
            return "Application{" + catalogVendorID + ", " + applicationID + "}";
        }
    }

    public static class ApplicationLauncherClusterApplicationStruct {
        public Integer catalogVendorID;
        public String applicationID;

        public ApplicationLauncherClusterApplicationStruct(Integer catalogVendorID, String applicationID) {
            this.catalogVendorID = catalogVendorID;
            this.applicationID = applicationID;
        }
    }
}
