/*
 * Builds the client version strings from fixed literals. The full form drops everything from the
 * first dash after the last dot. The short form takes the part of the team name after its first
 * dash and appends the version suffix.
 */
package norvivex.service;

public class ClientVersionBuilder {
    public static String buildVersionString() {
        String desVer = "ACME-EXAMPLE-TR-V1.00.10-61-g3f28627af";
        int indexOfLastDot = desVer.lastIndexOf(".");

        // Here the text after the last dot is "10-61-g3f28627af". It contains a dash, so the
        // string is cut there, giving "ACME-EXAMPLE-TR-V1.00.10".
        if(desVer.substring(indexOfLastDot).contains("-")) {
            int indexOfDash = indexOfLastDot + desVer.substring(indexOfLastDot).indexOf("-");
            desVer = desVer.substring(0, indexOfDash);
        }

        return desVer;
    }

    public static String buildShortVersionString() {
        String teamname = "EXAMPLE-TR";
        // "EXAMPLE-TR" splits to "TR", so the result is "TR-V1.00.10-61-g3f28627af".
        teamname = teamname.contains("-") ? teamname.split("-")[1] : teamname;
        teamname = teamname.concat("-");
        teamname = teamname.concat("V1.00.10-61-g3f28627af");
        return teamname;
    }
}
