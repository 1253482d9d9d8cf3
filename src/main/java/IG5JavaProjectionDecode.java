/*
 * Decodes a size-capped JSON request of x86-64 instruction addresses and bytes into mnemonics,
 * operands and raw p-code, using Ghidra's SLEIGH language on in-memory buffers with no program
 * database. main first checks the request file's SHA-256 and exact shape, then initializes Ghidra
 * from an installation directory and pins the language to one description whose .sla and .pspec
 * files must lie inside that installation. Each instruction then gets a fresh processor context, a
 * parsed prototype and a pseudo-instruction whose p-code is serialized. The result is one
 * marker-prefixed JSON line on standard output, written only if every count and byte budget holds.
 */
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ghidra.GhidraApplicationLayout;
import ghidra.app.plugin.processors.sleigh.SleighLanguageProvider;
import ghidra.app.util.PseudoInstruction;
import ghidra.framework.Application;
import ghidra.framework.ApplicationConfiguration;
import ghidra.program.model.address.Address;
import ghidra.program.model.address.AddressFactory;
import ghidra.program.model.address.AddressSpace;
import ghidra.program.model.lang.InstructionPrototype;
import ghidra.program.model.lang.Language;
import ghidra.program.model.lang.LanguageDescription;
import ghidra.program.model.lang.LanguageID;
import ghidra.program.model.lang.ProcessorContextImpl;
import ghidra.program.model.lang.Register;
import ghidra.program.model.lang.SleighLanguageDescription;
import ghidra.program.model.mem.ByteMemBufferImpl;
import ghidra.program.model.pcode.PcodeOp;
import ghidra.program.model.pcode.Varnode;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

public final class IG5JavaProjectionDecode {
    /**
     * Long.toUnsignedString keeps addresses at or above 2^63 positive, so -1 prints as
     * 0xffffffffffffffff; digits are lowercase with no zero padding.
     */
    private static String hex(long value) { return "0x" + Long.toUnsignedString(value, 16); }
    /**
     * Serializes a varnode as its address space name, hex offset and size in bytes; LOAD and STORE
     * space operands use a separate shape in main.
     */
    private static JsonObject node(Varnode v) {
        JsonObject o = new JsonObject();
        o.addProperty("space", v.getAddress().getAddressSpace().getName());
        o.addProperty("offset", hex(v.getOffset()));
        o.addProperty("size", v.getSize());
        return o;
    }

    /**
     * args[0] is the Ghidra installation directory, args[1] the request file and args[2] the
     * expected SHA-256 of that file as lowercase hex; any failed check throws before anything is
     * written.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) throw new IllegalArgumentException("Fixed installation/input/digest required");
        Path input = Path.of(args[1]);
        // The size is checked before reading, so a file over 65536 bytes is never loaded into
        // memory.
        if (Files.size(input) > 65536) throw new IllegalArgumentException("Decoder input byte budget");
        byte[] raw = Files.readAllBytes(input);
        // HexFormat.of() produces lowercase hex, so the comparison below is exact and an uppercase
        // digest in args[2] is rejected.
        String inputDigest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw));
        if (!inputDigest.equals(args[2])) throw new IllegalArgumentException("Decoder input digest mismatch");
        // The digest covers exactly the bytes that are parsed here, and that digest is echoed as
        // inputSha256.
        JsonObject req = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        // The key set must equal these three names exactly, so a missing or extra key fails; a
        // non-string value makes getAsString throw.
        if (!req.keySet().equals(Set.of("schema", "targetSha256", "instructions"))
                || !req.get("schema").getAsString().equals("ig5-java-projection-input-v1")
                || !req.get("targetSha256").getAsString().matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Decoder input scope");
        JsonArray requestedInstructions = req.getAsJsonArray("instructions");
        if (requestedInstructions.size() < 1 || requestedInstructions.size() > 128) throw new IllegalArgumentException("Instruction count budget");

        ApplicationConfiguration cfg = new ApplicationConfiguration();
        cfg.setInitializeLogging(false);
        // Ghidra must be initialized before the language provider below can be used.
        Application.initializeApplication(new GhidraApplicationLayout(new File(args[0])), cfg);
        LanguageID languageId = new LanguageID("x86:LE:64:default");
        SleighLanguageProvider provider = SleighLanguageProvider.getSleighLanguageProvider();
        List<LanguageDescription> matches = Arrays.stream(provider.getLanguageDescriptions())
                .filter(d -> d.getLanguageID().equals(languageId)).toList();
        // Exactly one description must match the fixed ID, and the pattern binding gives desc for
        // the file checks that follow.
        if (matches.size() != 1 || !(matches.get(0) instanceof SleighLanguageDescription desc)) throw new IllegalStateException("Fixed language description unavailable");
        File languages = new File(args[0], "Ghidra/Processors/x86/data/languages");
        // Canonical paths resolve symlinks and "..", so the language must load from these exact
        // files under args[0].
        if (!desc.getSlaFile().getCanonicalPath().equals(new File(languages, "x86-64.sla").getCanonicalPath())
                || !desc.getSpecFile().getCanonicalPath().equals(new File(languages, "x86-64.pspec").getCanonicalPath())) throw new IllegalStateException("Fixed language file binding mismatch");
        Language language = provider.getLanguage(languageId);
        if (language == null) throw new IllegalStateException("Language loading failed");
        AddressFactory factory = language.getAddressFactory();
        JsonArray spaces = new JsonArray();
        for (AddressSpace s : factory.getAddressSpaces()) {
            JsonObject o = new JsonObject();
            o.addProperty("space", s.getName());
            o.addProperty("javaSpaceId", s.getSpaceID());
            o.addProperty("uniqueIndex", s.getUnique());
            spaces.add(o);
        }
        JsonArray instructions = new JsonArray();
        int pcodeOpCount = 0;
        Set<Long> seen = new HashSet<>();
        for (JsonElement e : requestedInstructions) {
            JsonObject request = e.getAsJsonObject();
            if (!request.keySet().equals(Set.of("ea", "codeBytes"))) throw new IllegalArgumentException("Instruction input scope");
            String requestedEA = request.get("ea").getAsString();
            String requestedBytes = request.get("codeBytes").getAsString();
            // At most 16 hex digits keeps parseUnsignedLong within 64 bits, and 1 to 15 byte pairs
            // caps the input at the longest x86 instruction.
            if (!requestedEA.matches("0x[0-9a-f]{1,16}") || !requestedBytes.matches("(?:[0-9a-f]{2}){1,15}")) throw new IllegalArgumentException("Instruction input encoding");
            long rawEA = Long.parseUnsignedLong(requestedEA.substring(2), 16);
            // Duplicates are compared after parsing, so "0x10" and "0x010" both become 16 and the
            // second is rejected.
            if (rawEA == 0 || !seen.add(rawEA)) throw new IllegalArgumentException("Repeated or zero instruction address");
            byte[] code = HexFormat.of().parseHex(requestedBytes);
            Address address = factory.getDefaultAddressSpace().getAddress(rawEA);
            // A new context per instruction keeps context values from carrying over between
            // instructions.
            ProcessorContextImpl ctx = new ProcessorContextImpl(language);
            // Fixed 64-bit decoding context
            String[] regNames = {"longMode", "addrsize", "opsize"};
            int[] regValues = {1, 2, 1};
            for (int i = 0; i < regNames.length; i++) {
                Register r = language.getRegister(regNames[i]);
                // Each named context register must exist in the loaded language, or decoding stops
                // rather than running with an unset context.
                if (r == null) throw new IllegalStateException("Missing fixed processor context");
                ctx.setValue(r, BigInteger.valueOf(regValues[i]));
            }
            // The false flag selects little-endian byte order, matching the LE language.
            ByteMemBufferImpl memory = new ByteMemBufferImpl(address, code, false);
            // parse throws on bytes that do not decode, and that exception ends main.
            InstructionPrototype proto = language.parse(memory, ctx, false);
            int length = proto.getLength();
            // Bytes beyond the decoded length are dropped in the output; for example "90cc"
            // decodes a one-byte instruction and reports codeBytes "90".
            if (length < 1 || length > Math.min(15, code.length)) throw new IllegalStateException("Instruction boundary exceeds available bytes");
            PseudoInstruction instruction = new PseudoInstruction(factory, address, proto, memory, ctx);
            JsonObject instructionObject = new JsonObject();
            instructionObject.addProperty("ea", hex(rawEA));
            instructionObject.addProperty("size", length);
            instructionObject.addProperty("codeBytes", HexFormat.of().formatHex(Arrays.copyOf(code, length)));
            instructionObject.addProperty("mnemonic", instruction.getMnemonicString());
            StringJoiner operands = new StringJoiner(",");
            // Operands are joined with a bare comma, e.g. "RAX,RBX", with no space added.
            for (int i = 0; i < instruction.getNumOperands(); i++) operands.add(instruction.getDefaultOperandRepresentation(i));
            instructionObject.addProperty("operands", operands.toString());
            PcodeOp[] ops = instruction.getPcode();
            if (ops.length > 4096) throw new IllegalStateException("Per-instruction pcode budget");
            JsonArray rawOps = new JsonArray();
            for (PcodeOp op : ops) {
                // pcodeOpCount runs across all instructions and is incremented before the check,
                // so the 65537th op overall fails.
                if (++pcodeOpCount > 65536 || op.getNumInputs() > 64) throw new IllegalStateException("Raw pcode budget");
                JsonObject rawOp = new JsonObject();
                rawOp.addProperty("opcode", op.getMnemonic());
                rawOp.add("output", op.getOutput() == null ? JsonNull.INSTANCE : node(op.getOutput()));
                JsonArray inputs = new JsonArray();
                for (int i = 0; i < op.getNumInputs(); i++) {
                    Varnode opInput = op.getInput(i);
                    // For LOAD and STORE, input 0 is a constant that holds an address space ID,
                    // not a data location, so it is resolved through the factory.
                    if (i == 0 && (op.getOpcode() == PcodeOp.LOAD || op.getOpcode() == PcodeOp.STORE)) {
                        if (!opInput.isConstant()) throw new IllegalStateException("Invalid memory space operand");
                        // The offset is cast to int to look up the space; an ID that maps to no
                        // space fails below.
                        AddressSpace space = factory.getAddressSpace((int) opInput.getOffset());
                        if (space == null) throw new IllegalStateException("Unknown memory space operand");
                        JsonObject spaceOperand = new JsonObject();
                        spaceOperand.addProperty("kind", "address-space");
                        spaceOperand.addProperty("space", space.getName());
                        spaceOperand.addProperty("spaceId", space.getUnique());
                        inputs.add(spaceOperand);
                    } else inputs.add(node(opInput));
                }
                rawOp.add("inputs", inputs);
                rawOps.add(rawOp);
            }
            instructionObject.add("pcode", rawOps);
            instructions.add(instructionObject);
        }
        JsonObject response = new JsonObject();
        response.addProperty("schema", "ig5-java-projection-decode-v1");
        response.addProperty("language", languageId.toString());
        response.addProperty("targetSha256", req.get("targetSha256").getAsString());
        response.addProperty("inputSha256", inputDigest);
        // Both flags are fixed false values, set unconditionally.
        response.addProperty("nativeTargetExecuted", false);
        response.addProperty("databaseModified", false);
        response.add("addressSpaces", spaces);
        response.add("instructions", instructions);
        // serializeNulls keeps "output": null for ops without an output, and the prefix lets a
        // reader pick this line out of other console output.
        byte[] outputBytes = ("IG5_JAVA_JSON:" + new GsonBuilder().serializeNulls().create().toJson(response) + "\n").getBytes(StandardCharsets.UTF_8);
        // The cap is checked after full serialization, so output over 4 MiB is never partially
        // written.
        if (outputBytes.length > 4_194_304) throw new IllegalStateException("Decoder output byte budget");
        System.out.write(outputBytes);
    }
}
