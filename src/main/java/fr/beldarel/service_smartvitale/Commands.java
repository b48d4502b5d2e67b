/*
 * Builds hex command strings for the card reader: getFromAddress joins the COMMAND_ADDRESS prefix,
 * the address minus a per-command offset as four uppercase hex digits, and a size suffix.
 */
package fr.beldarel.service_smartvitale;

enum Commands
{
    COMMAND_ADMAX("BCC0000008"),
    COMMAND_ADDRESS("BCB0"),

    COMMAND_SERIAL_NUMBER(16, "04"),
    COMMAND_EMBEDDER_NUMBER(24, "04"),
    COMMAND_APPLICATION_NUMBER(40, "04"),
    COMMAND_ADDRESS_WORK_ZONE_1(88, "08");

    /**
     * Prefix-only constants get offset 0 and an empty size, so passing one to getFromAddress
     * yields just the prefix and the unshifted address.
     */
    Commands(String prefix)
    {
        m_prefix = prefix;
        m_diff = 0;
        m_size = "";
    }
    Commands(int diff, String size)
    {
        m_prefix = "";
        m_diff = diff;
        m_size = size;
    }

    public static String getFromAddress(int address, Commands cmd)
    {
        // The hex is padded to four digits. For example, address 100 with COMMAND_SERIAL_NUMBER
        // gives 100-16=84, which is "0054", so the result is "BCB0005404".
        return Commands.COMMAND_ADDRESS.m_prefix + Tools.ToFourDigit(Integer.toHexString(address - cmd.m_diff)).toUpperCase() + cmd.m_size;
    }

    public static String getFromAddress(int address, int dif, String size)
    {
        return Commands.COMMAND_ADDRESS.m_prefix + Tools.ToFourDigit(Integer.toHexString(address - dif)).toUpperCase() + Tools.ToTwoDigit(size);
    }

    String m_prefix;
    String m_size;
    int m_diff;
}
