/*
 * Tests the execution status lookup by code.
 */
package kd.fi.fcc.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FccExecuteStatusEnumTest {

    @Test
    void codeGivesStatusAndUnknownCodeGivesNull() {
        // A known code maps to its constant: "W" must give WARN.
        assertEquals(FccExecuteStatusEnum.WARN, FccExecuteStatusEnum.getCallType("W"));
        assertEquals("警告", FccExecuteStatusEnum.getCallType("W").getName());
        // A code with no constant must give null rather than throw, and so must a null code below,
        // so the lookup has to tolerate null.
        assertNull(FccExecuteStatusEnum.getCallType("X"));
        assertNull(FccExecuteStatusEnum.getCallType(null));
    }
}
