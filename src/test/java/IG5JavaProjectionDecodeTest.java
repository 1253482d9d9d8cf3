/*
 * Tests the IG5JavaProjectionDecode command-line decoder by launching it in a child JVM with three
 * arguments: the Ghidra directory, a request file and that file's SHA-256 digest. The test then
 * checks the exit status and both captured streams. Request JSON is built by body around a fixed
 * target digest. A success result is the stdout line that starts with the IG5_JAVA_JSON: prefix. A
 * refusal must exit nonzero, name its reason on stderr and print no prefixed line.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the decoder as a user does, each case in its own JVM, since Ghidra's Application can be
 * initialized only once per process.
 */
class IG5JavaProjectionDecodeTest {
    private static final String GHIDRA = "target/ghidra";
    /**
     * 64 hex characters, the length of a SHA-256 digest; the decoder must echo it back unchanged
     * as targetSha256.
     */
    private static final String TARGET = "ab".repeat(32);
    private static final String PREFIX = "IG5_JAVA_JSON:";

    @TempDir
    Path dir;

    private record Run(int status, String out, String err) {}

    private Run run(String... args) throws Exception {
        // Launches the same java executable as the test JVM. The classpath entries are relative,
        // so tests must run from the project root with the build outputs and Ghidra under target.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                String.join(File.pathSeparator, "target/classes", "target/lib/gson.jar", GHIDRA + "/Ghidra/Framework/SoftwareModeling/lib/SoftwareModeling.jar"),
                "IG5JavaProjectionDecode"));
        command.addAll(List.of(args));
        Path out = dir.resolve("out"), err = dir.resolve("err");
        // Streams go to files rather than pipes, so the child never stalls on a full pipe while
        // waitFor blocks. Each run overwrites the same out and err files, so a Run holds only its
        // own process's output.
        int status = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start().waitFor();
        return new Run(status, Files.readString(out), Files.readString(err));
    }

    private Path request(String json) throws Exception {
        // A unique name per call lets one test keep several requests in the same directory.
        Path file = Files.createTempFile(dir, "request", ".json");
        return Files.writeString(file, json);
    }

    private static String sha256(Path file) throws Exception {
        // Hashes the exact bytes on disk as lowercase hex; the decoder's reported inputSha256 must
        // equal this value.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    private static String body(String instructions) {
        return "{\"schema\":\"ig5-java-projection-input-v1\",\"targetSha256\":\"" + TARGET + "\",\"instructions\":[" + instructions + "]}";
    }

    private void assertRefused(String message, Run run) {
        // A refusal needs all three: nonzero exit, the reason on stderr, and no payload on stdout.
        assertNotEquals(0, run.status(), message);
        assertTrue(run.err().contains(message), run.err());
        assertFalse(run.out().contains(PREFIX), run.out());
    }

    /**
     * Supplies the correct digest, so any refusal must come from the JSON content itself.
     */
    private void assertRefused(String message, String json) throws Exception {
        Path file = request(json);
        assertRefused(message, run(GHIDRA, file.toString(), sha256(file)));
    }

    @Test
    void decodesInstructions() throws Exception {
        Path file = request(body("{\"ea\":\"0x401000\",\"codeBytes\":\"4889e5\"},"
                + "{\"ea\":\"0x401003\",\"codeBytes\":\"488b4308\"},"
                + "{\"ea\":\"0x401007\",\"codeBytes\":\"c390\"}"));
        Run run = run(GHIDRA, file.toString(), sha256(file));
        assertEquals(0, run.status(), run.err());
        // Ghidra's logging may print a warning to standard output before the payload line.
        String line = run.out().lines().filter(l -> l.startsWith(PREFIX)).findFirst().orElseThrow();
        JsonObject response = JsonParser.parseString(line.substring(PREFIX.length())).getAsJsonObject();
        assertEquals(sha256(file), response.get("inputSha256").getAsString());
        assertEquals(TARGET, response.get("targetSha256").getAsString());
        JsonArray instructions = response.getAsJsonArray("instructions");
        assertEquals(3, instructions.size());

        JsonObject mov = instructions.get(0).getAsJsonObject();
        assertEquals("0x401000", mov.get("ea").getAsString());
        // The bytes 48 89 e5 form one 3-byte instruction, which is why the next entry starts at
        // 0x401003.
        assertEquals(3, mov.get("size").getAsInt());
        assertEquals("MOV", mov.get("mnemonic").getAsString());
        assertEquals("RBP,RSP", mov.get("operands").getAsString());
        assertEquals("COPY", mov.getAsJsonArray("pcode").get(0).getAsJsonObject().get("opcode").getAsString());

        JsonObject load = instructions.get(1).getAsJsonObject();
        assertEquals("RAX,qword ptr [RBX + 0x8]", load.get("operands").getAsString());
        // The test expects LOAD as the second p-code op of this instruction. Its first input names
        // the address space instead of a value.
        JsonObject loadOp = load.getAsJsonArray("pcode").get(1).getAsJsonObject();
        assertEquals("LOAD", loadOp.get("opcode").getAsString());
        JsonObject space = loadOp.getAsJsonArray("inputs").get(0).getAsJsonObject();
        assertEquals("address-space", space.get("kind").getAsString());
        assertEquals("ram", space.get("space").getAsString());

        JsonObject ret = instructions.get(2).getAsJsonObject();
        assertEquals("0x401007", ret.get("ea").getAsString());
        assertEquals(1, ret.get("size").getAsInt());
        // The request gave c390, but only the 1 byte consumed by RET is reported back; the
        // trailing 90 is dropped.
        assertEquals("c3", ret.get("codeBytes").getAsString());
        assertEquals("RET", ret.get("mnemonic").getAsString());
        JsonArray retOps = ret.getAsJsonArray("pcode");
        JsonObject returnOp = retOps.get(retOps.size() - 1).getAsJsonObject();
        assertEquals("RETURN", returnOp.get("opcode").getAsString());
        // The output key must be present with an explicit JSON null, not left out.
        assertTrue(returnOp.has("output") && returnOp.get("output").isJsonNull(), returnOp.toString());
    }

    @Test
    void refusesRequestBeforeGhidraStarts() throws Exception {
        String json = body("{\"ea\":\"0x10\",\"codeBytes\":\"c3\"}");
        Path file = request(json);
        // The digest argument is omitted.
        assertRefused("Fixed installation/input/digest required", run(GHIDRA, file.toString()));
        // Passes a digest that does not match the file.
        assertRefused("Decoder input digest mismatch", run(GHIDRA, file.toString(), "00".repeat(32)));
        // An unknown top-level key is refused, as is an unknown schema version on the next line.
        assertRefused("Decoder input scope", json.replace("{\"schema\"", "{\"extra\":1,\"schema\""));
        assertRefused("Decoder input scope", json.replace("input-v1", "input-v2"));
        // An empty instructions array is outside the allowed count.
        assertRefused("Instruction count budget", body(""));
    }

    @Test
    void refusesBadInstructions() throws Exception {
        // Instructions accept only ea and codeBytes.
        assertRefused("Instruction input scope", body("{\"ea\":\"0x10\",\"codeBytes\":\"c3\",\"extra\":1}"));
        // Uppercase hex is refused even though it names the same byte.
        assertRefused("Instruction input encoding", body("{\"ea\":\"0x10\",\"codeBytes\":\"C3\"}"));
        assertRefused("Repeated or zero instruction address", body("{\"ea\":\"0x0\",\"codeBytes\":\"c3\"}"));
        // A second instruction at the same address is refused.
        assertRefused("Repeated or zero instruction address", body("{\"ea\":\"0x10\",\"codeBytes\":\"c3\"},{\"ea\":\"0x10\",\"codeBytes\":\"90\"}"));
        // A lone ff byte does not decode to a complete instruction.
        assertRefused("Instruction boundary exceeds available bytes", body("{\"ea\":\"0x10\",\"codeBytes\":\"ff\"}"));
    }
}
