/*
 * Turns a text file of game commands into one nested summon command whose falling-block entities
 * each carry a command block, then prints it or writes it to a new file. main parses the arguments
 * into static fields. toArrayLists fills the parallel per-position lists from each -u value, using
 * splitPlaces and splitValues, and isBlockID checks each block id against the bid.lib list. cmdgen
 * wraps each new command block around the stack built so far as its passenger, and main
 * periodically folds the stack into a single summon command. All state is static and never
 * cleared, so a second call to main in the same process would still see the first call's entries.
 */
package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class Main {

	/**
	 * Text fragments for the generated NBT: row 0 wraps a stack into a summon command one block
	 * above, row 1 attaches an inner stack as a passenger, and row 2 holds the pieces cmdgen joins
	 * around a block name, a data value, an escaped command and the auto flag.
	 */
	private static final String[][] CMD_CHIP = {
		{"summon FallingSand ~ ~1 ~ {", "}"},
		{",Passengers:[{id:\"FallingSand\",", "}]"},
		{"Block:", ",Data:", ",Time:1,DropItem:0,TileEntityData:{Command:\"", "\"", ",auto:1b", "}"}
	};

	/**
	 * Parallel lists with one entry per -u position. These hold the coordinates, and Block,
	 * MetaDatas and DataTags hold the block, metadata (-1 when none) and tag that the install test
	 * expects there; index i refers to the same position in every list.
	 */
	private static ArrayList<Long> PosX = new ArrayList<Long>();
	private static ArrayList<Long> PosY = new ArrayList<Long>();
	private static ArrayList<Long> PosZ = new ArrayList<Long>();
	private static ArrayList<String> Block = new ArrayList<String>();
	private static ArrayList<Short> MetaDatas = new ArrayList<Short>();
	private static ArrayList<String> DataTags = new ArrayList<String>();
	/**
	 * Per-position overwrite flags, filled only in normal mode; main emits a setblock of the patch
	 * block only for true entries.
	 */
	private static ArrayList<Boolean> OverWrite = new ArrayList<Boolean>();
	/**
	 * Replacement block, metadata and tag for each position, filled only in unpatch mode; main
	 * sets each position to these values.
	 */
	private static ArrayList<String> OWBlock = new ArrayList<String>();
	private static ArrayList<Short> OWMeta = new ArrayList<Short>();
	private static ArrayList<String> OWNBT = new ArrayList<String>();

	/**
	 * Patch block id, metadata and tag parsed from the patch id argument. PatchMeta stays -1 and
	 * PatchNBT stays null when the argument has no @ parts.
	 */
	private static String PatchID = null;
	private static short PatchMeta = -1;
	private static String PatchNBT = null;
	/**
	 * toArrayLists reads this flag, so it must be set before any -u value is parsed; main ensures
	 * this by checking for !unpatch before the option loop.
	 */
	private static boolean Unpatch = false;
	public static boolean DEBUG = false;

	/**
	 * プログラム実行メソッド
	 * @param args 引数
	 */
	public static void main(String[] args) {
		if (DEBUG) {
			System.out.print("[DEBUG] 引数一覧を取得:");
			for (String arg : args) System.out.print(" " + arg);
			System.out.println();
			System.out.println("[DEBUG] 引数の数: " + args.length);
		}

		if (args.length == 0) {
			System.err.println("引数が不足しています。");
			tutorial();
			return;
		}

		// From here on at least two arguments exist, so args[0] can be read safely in the check
		// below.
		if (args.length < 2) {
			System.err.println("引数が不足しています。");
			return;
		}

		// With !unpatch the patch id moves to args[1], so three arguments are the minimum in that
		// mode.
		if (args.length < 3 & args[0].equalsIgnoreCase("!unpatch")) {
			System.err.println("引数が不足しています。");
			return;
		}

		String Input = null;
		short CPRate = 8;
		String Output = null;

		short ArgType = -1;
		String SuccessMsg = null;
		String FailureMsg = null;
		ArrayList<String> Arguments = new ArrayList<String>(Arrays.asList(args));
		if (DEBUG) System.out.println("[DEBUG] 引数をリストに変換:完了");

		if (Arguments.get(0).equalsIgnoreCase("!unpatch")) {
			Unpatch = true;
			Arguments.remove(0);
			if (DEBUG) System.out.println("[DEBUG] パッチ解除:有効");
		}

		PatchID = Arguments.get(0);
		if (DEBUG) System.out.println("[DEBUG] 処理前パッチID: " + PatchID);
		// Splits the argument into at most three parts, id@meta@tag. For "stone", reading
		// PIDSliced[1] throws, which leaves PatchMeta at -1 and PatchNBT null. For "stone@1" only
		// the tag read throws, so the metadata is kept.
		String[] PIDSliced = PatchID.split("@", 3);
		try {
			PatchID = PIDSliced[0];
			PatchMeta = Short.parseShort(PIDSliced[1]);
			if (PatchMeta < 0) {
				System.err.println("メタデータに負の値が指定されています");
				return;
			}

			PatchNBT = PIDSliced[2];
			// The tag is checked only for its outer braces; its contents are not parsed.
			if (!(PatchNBT.startsWith("{") & PatchNBT.endsWith("}"))) {
				System.err.println("有効なNBTが指定されていません");
				return;
			}
		}catch (NumberFormatException e) {
			System.err.println("メタデータの解析に失敗しました");
			return;
		}catch (ArrayIndexOutOfBoundsException e1) {
			PatchNBT = null;
		}
		if (DEBUG) {
			System.out.println("[DEBUG] パッチID: " + PatchID);
			System.out.println("[DEBUG] メタデータ: " + PatchMeta);
			System.out.println("[DEBUG] データタグ: " + PatchNBT);
		}

		Arguments.remove(0);

		// isBlockID reads bid.lib, so if that file is missing every id fails here.
		if (!isBlockID(PatchID)) {
			System.err.println("パッチidが不適切です。");
			return;
		}

		// Options come as flag/value pairs: a flag sets ArgType, the next argument is consumed as
		// its value, and ArgType then returns to -1. -d takes no value, and repeated -u values
		// append to the same lists.
		while (!Arguments.isEmpty()) {
			String i = Arguments.get(0);
			if (ArgType == -1) {
				if (i.equalsIgnoreCase("-i")) ArgType = 1;
				else if (i.equalsIgnoreCase("-o")) ArgType = 2;
				else if (i.equalsIgnoreCase("-c")) ArgType = 3;
				else if (i.equalsIgnoreCase("-u")) ArgType = 4;
				else if (i.equalsIgnoreCase("-d")) {
					DEBUG = true;
				}else {
					System.err.println("不明な引数: " + i);
					return;
				}
			}else {
				if (ArgType == 1) Input = i;
				else if (ArgType == 2) Output = i;
				else if (ArgType == 3) {
					try {
						// The value is parsed as a long and cast to short, so large values wrap;
						// for example, 65539 becomes 3 and is rejected. Accepted results are -1,
						// or 5 and above. With -1 the count never equals CPRate - 1 = -2, so the
						// stacks are never folded.
						CPRate = (short) Long.parseLong(i);
						if (CPRate < -1) {
							System.err.println("引数 " + i + " は適切な数値の範囲に収まっていません");
							return;
						}else if (-1 < CPRate & CPRate < 5) {
							System.err.println("引数 " + i + " は適切な数値の範囲に収まっていません");
							return;
						}
					}catch (NumberFormatException e) {
						System.err.println("引数 " + i + " は引数として適切な数値ではありません");
						return;
					}
				}else if (ArgType == 4) {
					try {
						toArrayLists(i);
					} catch (MarkPlaceFormatException e) {
						System.err.print("依存関係文字列の形式が不正です: ");
						System.err.println(e.getMessage());
						return;
					}
				}else {
					System.err.println("プログラムの実行中に不明なエラーが発生しました。");
					return;
				}
				ArgType = -1;
			}

			Arguments.remove(0);
		}

		if (Input == null) {
			System.err.println("入力ファイルを指定してください");
			return;
		}

		// A flag given as the last argument leaves ArgType set, because no value was consumed for
		// it.
		if (ArgType != -1) {
			System.err.println("引数が途中で終了しています");
			return;
		}

		// In each mode toArrayLists adds one element per position to every list compared here, so
		// this check confirms that the lists grew in step.
		if (Unpatch) {
			if (!sizeMatches(Block, OWBlock, OWMeta, OWNBT, PosX, PosY, PosZ)) {
				System.err.println("不明なエラーが発生しました。");
				return;
			}
		}else {
			if (!sizeMatches(Block, OverWrite, PosX, PosY, PosZ)) {
				System.err.println("不明なエラーが発生しました。");
				return;
			}
		}

		if (DEBUG) {
			System.out.println("[DEBUG] 入力ファイル: " + Input);
			if (Output != null) System.out.println("[DEBUG] 出力ファイル: " + Output);
			System.out.println("[DEBUG] 圧縮率: " + CPRate);
		}

		File in = new File(Input);
		if (!in.exists() | in.isDirectory()) {
			System.err.println("入力ファイルが存在しません");
			return;
		}

		File out = null;
		if (Output != null) {
			out = new File(Output);
			// An existing output file is refused rather than overwritten.
			if (out.exists()) {
				System.err.println("出力先には既にファイルが存在します");
				return;
			}
		}

		ArrayList<String> InputFile = new ArrayList<String>();
		try {
			// The file is read with the file.encoding system property as its charset, which is the
			// encoding the help text tells users to save in.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(in), System.getProperty("file.encoding")));
			String s;
			while ((s = br.readLine()) != null) InputFile.add(s);
			br.close();
		} catch (IOException e) {
			System.err.println("ファイルアクセス時に不明なエラーが発生しました\n");
			e.printStackTrace();
			return;
		}

		if (DEBUG) System.out.println("[DEBUG] コマンド生成開始");
		// Only lines starting with ! are option lines. The key is split off at the first colon, so
		// a JSON value may contain further colons. An unknown key is reported but does not stop
		// processing, while a line with no colon or a repeated key does.
		for (String line : InputFile) {
			if (!line.startsWith("!")) continue;
			String[] separated = line.split(":", 2);
			if (separated.length == 1) {
				System.err.println("不明な文字列: " + line);
				return;
			}
			if (separated[0].equalsIgnoreCase("!success")) {
				if (SuccessMsg != null) {
					System.err.println("オプション SuccessMsg は既に指定されています");
					return;
				}
				SuccessMsg = separated[1];
			}else if (separated[0].equalsIgnoreCase("!failure")) {
				if (FailureMsg != null) {
					System.err.println("オプション FailureMsg は既に指定されています");
					return;
				}
				FailureMsg = separated[1];
			}else {
				System.err.println("不明な文字列: " + separated[0]);
			}
		}
		if (DEBUG) {
			if (SuccessMsg != null) System.out.println("[DEBUG] 導入成功時メッセージ: " + SuccessMsg);
			if (FailureMsg != null) System.out.println("[DEBUG] 導入失敗時メッセージ: " + FailureMsg);
		}

		// The first command built becomes the innermost passenger. Each later cmdgen call wraps
		// the previous string, so the last command added ends up outermost. count tracks the
		// commands in the current stack and starts at 1 for this one.
		String command = cmdgen(null, "fill ~ ~ ~ ~ ~-2 ~ air", 0, 0, true);
		int count = 1;

		if (SuccessMsg != null) {
			++count;
			command = cmdgen(command, "tellraw @a " + SuccessMsg, 0, 0, true);
		}

		if (Unpatch) {
			for (int i = 0; i < OWBlock.size(); i++) {
				++count;
				if (OWNBT.get(i) != null) {
					// setblock takes the data value before the replace mode and the tag, so 0
					// fills that slot when a tag is given without metadata.
					if (OWMeta.get(i) == -1) {
						command = cmdgen(command, "setblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + OWBlock.get(i) + " 0 replace " + OWNBT.get(i), 0, 0, true);
					}else {
						command = cmdgen(command, "setblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + OWBlock.get(i) + " " + OWMeta.get(i) + " replace " + OWNBT.get(i), 0, 0, true);
					}
				}else {
					if (OWMeta.get(i) == -1) {
						command = cmdgen(command, "setblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + OWBlock.get(i), 0, 0, true);
					}else {
						command = cmdgen(command, "setblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + OWBlock.get(i) + " " + OWMeta.get(i), 0, 0, true);
					}
				}
				// With the default CPRate of 8, the stack is folded when its seventh command is
				// added. The whole stack becomes one summon command inside a single new command
				// block, and count restarts at 0, so each later stack holds that summon block plus
				// seven more commands.
				if (count == (CPRate - 1)) {
					command = cmdgen(null, CMD_CHIP[0][0] + command + CMD_CHIP[0][1], 0, 0, true);
					count = 0;
				}
			}
		}else {
			for (int i = 0; i < OverWrite.size(); i++) {
				// Only positions marked for overwrite get a setblock and count toward the fold;
				// positions marked false only get their test later on.
				if (OverWrite.get(i)) {
					++count;
					if (PatchNBT != null) {
						if (PatchMeta == -1) {
							command = cmdgen(command, "setblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + PatchID + " 0 replace " + PatchNBT, 0, 0, true);
						}else {
							command = cmdgen(command, "setblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + PatchID + " " + PatchMeta + " replace " + PatchNBT, 0, 0, true);
						}
					}else {
						if (PatchMeta == -1) {
							command = cmdgen(command, "setblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + PatchID, 0, 0, true);
						}else {
							command = cmdgen(command, "setblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + PatchID + " " + PatchMeta, 0, 0, true);
						}
					}
					if (count == CPRate - 1) {
						command = cmdgen(null, CMD_CHIP[0][0] + command + CMD_CHIP[0][1], 0, 0, true);
						count = 0;
					}
				}
			}
		}

		// Going over the 32500-character threshold only prints a warning; generation continues.
		if (command.length() > 32500) {
			System.err.println("上書き列の数が多すぎます。\nいや、何やったらこうなるんや。");
		}

		// File lines are added from last to first, so the first line of the file ends up
		// outermost. Blank lines, option lines and lines starting with # are skipped.
		for (int i = InputFile.size() - 1; i >= 0; i--) {
			String line = InputFile.get(i);
			if (line.trim().isEmpty() | line.startsWith("!") | line.startsWith("#")) continue;

			++count;
			command = cmdgen(command, line, 0, 0, true);
			if (count == (CPRate - 1)) {
				command = cmdgen(null, CMD_CHIP[0][0] + command + CMD_CHIP[0][1], 0, 0, true);
				count = 0;
			}
			if (command.length() > 32500) {
				System.err.println("コマンドが長すぎます。\n圧縮率を変更するかコマンドを削減してください。");
			}
		}

		// A chain block that clears the block above closes the stack. The stack is then placed in
		// a summon whose spawn offset is one block down per -u position plus one, for example ~-3
		// for two positions.
		command = cmdgen(command, "setblock ~ ~1 ~ air", 1, 0, true);
		command = "summon FallingSand ~ ~-" + (PosX.size() + 1) + " ~ {" + command + "}";

		String cmd2;
		// fail adds one to the offsets below when a failure message adds an extra block.
		int fail = (FailureMsg == null ? 0 : 1);
		// Worked offsets for two positions and a failure message: the redstone block goes to ~-7,
		// the fill below clears from ~1 down to ~-7, and the later fill clears from ~3 down to
		// ~-4.
		cmd2 = cmdgen(null, "setblock ~ ~-" + (PosX.size() + 4 + fail) + " ~ redstone_block", 0, 1, true);
		cmd2 = cmdgen(cmd2, "fill ~ ~1 ~ ~ ~-" + (PosX.size() + 4 + fail) + " ~ air", 1, 1, true);
		if (FailureMsg != null) cmd2 = cmdgen(cmd2, "tellraw @a " + FailureMsg, 1, 1, true);

		cmd2 = cmdgen(cmd2, "fill ~ ~" + (2 + fail) + " ~ ~ ~-" + (PosX.size() + 2) + " ~ air", 1, 9, true);
		// With no -u positions the summon block is the last one, so it becomes a plain non-auto
		// command block with data 1. Otherwise it is an auto chain block with data 9, like the
		// blocks around it.
		if (PosX.size() == 0) cmd2 = cmdgen(cmd2, command, 0, 1, false);
		else cmd2 = cmdgen(cmd2, command, 1, 9, true);

		// One testforblock per position is wrapped outward. The last position becomes the
		// outermost, a plain non-auto command block with data 1, while earlier positions become
		// auto chain blocks with data 9. Missing metadata becomes 0 when a tag follows, as in the
		// setblock case.
		for (int i = 0; i < PosX.size(); i++) {
			if (i + 1 == PosX.size()) {
				if (DataTags.get(i) != null) {
					if (MetaDatas.get(i) == -1) cmd2 = cmdgen(cmd2, "testforblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + Block.get(i) + " 0 " + DataTags.get(i), 0, 1, false);
					else cmd2 = cmdgen(cmd2, "testforblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + Block.get(i) + " " + MetaDatas.get(i) + " " + DataTags.get(i), 0, 1, false);
				}else if (MetaDatas.get(i) == -1) {
					cmd2 = cmdgen(cmd2, "testforblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + Block.get(i), 0, 1, false);
				}else {
					cmd2 = cmdgen(cmd2, "testforblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + Block.get(i) + " " + MetaDatas.get(i), 0, 1, false);
				}
			}else {
				if (DataTags.get(i) != null) {
					if (MetaDatas.get(i) == -1) cmd2 = cmdgen(cmd2, "testforblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + Block.get(i) + " 0 " + DataTags.get(i), 1, 9, true);
					else cmd2 = cmdgen(cmd2, "testforblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + Block.get(i) + " " + MetaDatas.get(i) + " " + DataTags.get(i), 1, 9, true);
				}else if (MetaDatas.get(i) == -1) {
					cmd2 = cmdgen(cmd2, "testforblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + Block.get(i), 1, 9, true);
				}else {
					cmd2 = cmdgen(cmd2, "testforblock " + PosX.get(i) + " " + PosY.get(i) + " " + PosZ.get(i) + " " + Block.get(i) + " " + MetaDatas.get(i), 1, 9, true);
				}
			}
		}

		// command keeps this unwrapped form as the fallback output in case the wrapped version
		// below is too long.
		command = cmd2;
		if (command.length() > 32500) {
			System.err.println("コマンドが長すぎます。\n圧縮率を変更するかコマンドを削減してください。");
		}

		cmd2 = cmdgen(null, CMD_CHIP[0][0] + cmd2 + CMD_CHIP[0][1], 0, 0, true);
		// Adds a fill that clears a column above the placement, sized by whichever value is
		// larger. With CPRate 8 and two positions, 8 is not above 11, so it clears up to ~12. With
		// ten positions, 16 is above 11, so it clears up to ~(16 + fail).
		if (PosX.size() + 6 > CPRate + 3) cmd2 = cmdgen(cmd2, "fill ~ ~ ~ ~ ~" + (PosX.size() + fail + 6) + " ~ air", 0, 0, true);
		else cmd2 = cmdgen(cmd2, "fill ~ ~ ~ ~ ~" + (CPRate + 4) + " ~ air", 0, 0, true);

		// The outer summon is used only if it stays within 32500 characters. Otherwise a warning
		// is printed and the unwrapped cmd2 saved above is output instead.
		cmd2 = CMD_CHIP[0][0] + cmd2 + CMD_CHIP[0][1];
		if (cmd2.length() > 32500) {
			System.out.println("[WARN]文字数オーバーになるため自動空間確保を省略します");
		}else {
			command = cmd2;
		}

		// The command goes either to the output file or to standard output. The completion message
		// is printed only after a successful write or print.
		if (Output != null) {
			try {
				PrintWriter pw = new PrintWriter(out);
				pw.write(command + "\n");
				pw.close();
			} catch (IOException e) {
				System.err.println("書き込みに失敗しました:不明なエラーが発生しました");
				e.printStackTrace();
				return;
			}
		}else {
			System.out.println(command);
		}

		System.out.println("処理は正常に終了しました。");
	}

	/**
	 * Parses one -u value into the per-position lists. Places are split on top-level semicolons,
	 * and each place on top-level commas into x, y, z, an optional condition block and an optional
	 * fifth field. Every error is thrown as MarkPlaceFormatException, and main returns on it, so
	 * lists left partly filled by a failing place are never used. An empty value or a trailing
	 * semicolon yields an empty place, which fails the three-value check.
	 */
	private static void toArrayLists(String markPlace) throws MarkPlaceFormatException{

		String[] places = null;
		try {
			places = splitPlaces(markPlace);
		} catch (NBTFormatException e1) {
			throw new MarkPlaceFormatException("NBTの解析中にエラーが発生しました: " + e1.getMessage());
		}

		if (DEBUG) System.out.println("[DEBUG] 解析結果:");

		short cnt = 0;
		for (String place : places) {
			++cnt;
			if (DEBUG) System.out.println("[DEBUG]  " + cnt + " - " + place + " :");

			// cnt is a short, so this only triggers after more than 32767 places wrap it to a
			// negative value.
			if (cnt < 0) {
				System.err.println("どうやってここまで？");
				return;
			}

			String[] data = null;
			try {
				data = splitValues(place);
			} catch (NBTFormatException e) {
				throw new MarkPlaceFormatException("NBTの解析中にエラーが発生しました: " + e.getMessage());
			}

			if (data.length < 3) throw new MarkPlaceFormatException("座標の数値が不足しています");
			if (data.length > 5) throw new MarkPlaceFormatException("値の数が多すぎます");

			try {
				PosX.add(Long.parseLong(data[0]));
				PosY.add(Long.parseLong(data[1]));
				PosZ.add(Long.parseLong(data[2]));
				if (DEBUG) {
					System.out.print("[DEBUG]   座標:");
					System.out.print(" " + PosX.get(PosX.size() - 1));
					System.out.print(" " + PosY.get(PosY.size() - 1));
					System.out.print(" " + PosZ.get(PosZ.size() - 1));
					System.out.println();
				}
			} catch (NumberFormatException e1) {
				throw new MarkPlaceFormatException("座標の数値の形式が不正です");
			}

			if (data.length >= 4) {
				String PID = data[3];
				short PMeta = -1;
				String PNBT = null;
				// In unpatch mode an empty condition field, as in 2048,16,256,,emerald_ore, falls
				// back to the patch block, metadata and tag.
				if (Unpatch & PID.equals("")) {
					PID = PatchID;
					PMeta = PatchMeta;
					PNBT = PatchNBT;
				}else {
					// Uses the same id@meta@tag parsing as the patch id in main.
					String[] PIDSliced = PID.split("@", 3);
					try {
						PID = PIDSliced[0];
						PMeta = Short.parseShort(PIDSliced[1]);
						if (PMeta < 0) {
							throw new MarkPlaceFormatException("メタデータに負の値が指定されています");
						}

						PNBT = PIDSliced[2];
						if (!(PNBT.startsWith("{") & PNBT.endsWith("}"))) {
							throw new MarkPlaceFormatException("有効なNBTが指定されていません");
						}
					}catch (NumberFormatException e) {
						throw new MarkPlaceFormatException("メタデータの解析に失敗しました");
					}catch (ArrayIndexOutOfBoundsException e2) {
						PNBT = null;
					}

					if (!isBlockID(PID)) {
						throw new MarkPlaceFormatException("パッチidが不適切です");
					}
				}

				Block.add(PID);
				MetaDatas.add(PMeta);
				DataTags.add(PNBT);
			}else {
				// Without a condition field, the test expects the patch block in unpatch mode and
				// air otherwise.
				if (Unpatch) {
					Block.add(PatchID);
					MetaDatas.add(PatchMeta);
					DataTags.add(PatchNBT);
				}else {
					Block.add("minecraft:air");
					MetaDatas.add((short)-1);
					DataTags.add(null);
				}
			}
			if (DEBUG) {
				System.out.println("[DEBUG]   条件:");
				System.out.println("[DEBUG]    パッチID: " + Block.get(Block.size() - 1));
				System.out.println("[DEBUG]    メタデータ: " + MetaDatas.get(MetaDatas.size() - 1));
				System.out.println("[DEBUG]    データタグ: " + DataTags.get(DataTags.size() - 1));
			}

			// The fifth field means a replacement block in unpatch mode. Otherwise it is an
			// overwrite flag written as true, t, false or f, in any case.
			if (data.length == 5) {
				if (Unpatch) {
					String PID = data[4];
					short PMeta = -1;
					String PNBT = null;
					String[] PIDSliced = PID.split("@", 3);
					try {
						PID = PIDSliced[0];
						PMeta = Short.parseShort(PIDSliced[1]);
						if (PMeta < 0) {
							throw new MarkPlaceFormatException("メタデータに負の値が指定されています");
						}

						PNBT = PIDSliced[2];
						if (!(PNBT.startsWith("{") & PNBT.endsWith("}"))) {
							throw new MarkPlaceFormatException("有効なNBTが指定されていません");
						}
					}catch (NumberFormatException e) {
						throw new MarkPlaceFormatException("メタデータの解析に失敗しました");
					}catch (ArrayIndexOutOfBoundsException e2) {
						PNBT = null;
					}

					if (!isBlockID(PID)) {
						throw new MarkPlaceFormatException("パッチidが不適切です");
					}

					OWBlock.add(PID);
					OWMeta.add(PMeta);
					OWNBT.add(PNBT);
				}else if (data[4].equalsIgnoreCase("true") | data[4].equalsIgnoreCase("t")) {
					OverWrite.add(true);
				}else if (data[4].equalsIgnoreCase("false") | data[4].equalsIgnoreCase("f")) {
					OverWrite.add(false);
				}else {
					throw new MarkPlaceFormatException("上書き確認にtrue/false以外の値が入力されました。");
				}
			}else {
				// Without a fifth field, unpatch mode replaces the position with air and normal
				// mode overwrites it.
				if (Unpatch) {
					OWBlock.add("minecraft:air");
					OWMeta.add((short) -1);
					OWNBT.add(null);
				}else {
					OverWrite.add(true);
				}
			}
			if (DEBUG) {
				if (Unpatch) {
					System.out.println("[DEBUG]   上書きブロック:");
					System.out.println("[DEBUG]    ブロックID: " + OWBlock.get(OWBlock.size() - 1));
					System.out.println("[DEBUG]    メタデータ: " + OWMeta.get(OWMeta.size() - 1));
					System.out.println("[DEBUG]    データタグ: " + OWNBT.get(OWNBT.size() - 1));
				}else if (OverWrite.get(OverWrite.size() - 1)) {
					System.out.println("[DEBUG]   前提ブロックの上書き: あり");
				}else {
					System.out.println("[DEBUG]   前提ブロックの上書き: なし");
				}
			}
		}
	}

	/**
	 * Splits on commas that lie outside quoted strings, braces and brackets, so a tag such as
	 * {a:[1,2]} stays in one value. It records each segment's length including its separator, then
	 * cuts the input by those lengths and drops the trailing comma; 1,2,3,stone@0@{a:[1,2]} gives
	 * four values. Unbalanced braces, brackets or quotes throw NBTFormatException. An empty input
	 * returns one empty string.
	 */
	private static String[] splitValues(String CompatStr) throws NBTFormatException{
		if (DEBUG) {
			System.out.println("[DEBUG] 分割種:小分割");
			System.out.println("[DEBUG] 分割文字列: " + CompatStr);
		}

		char[] chars = CompatStr.toCharArray();
		boolean isString = false;
		boolean isEscape = false;
		short braceCount = 0;
		short bracketCount = 0;
		short length = 0;
		ArrayList<Short> Lengthes = new ArrayList<Short>();
		for (char c : chars) {
			++length;

			// Inside a string only escapes and the closing quote matter, and a backslash skips the
			// next character; separators and brackets there are ignored.
			if (isString) {
				if (isEscape) {
					isEscape = false;
				}else if (c == '\\') {
					isEscape = true;
				}else if (c == '"') {
					isString = false;
				}
			}else {
				if (c == '"') {
					isString = true;
				}else if (c == ',') {
					if (braceCount == 0 & bracketCount == 0) {
						Lengthes.add(length);
						length = 0;
					}
				}else if (c == '{'){
					++braceCount;
				}else if (c == '}') {
					--braceCount;

					if (braceCount < 0) {
						throw new NBTFormatException("括弧が釣り合っていません");
					}
				}else if (c == '[') {
					++bracketCount;
				}else if (c == ']') {
					--bracketCount;

					if (bracketCount < 0) {
						throw new NBTFormatException("括弧が釣り合っていません");
					}
				}
			}
		}
		if (braceCount != 0) throw new NBTFormatException("括弧の数が釣り合っていません");
		if (bracketCount != 0) throw new NBTFormatException("括弧の数が釣り合っていません");
		if (isString) throw new NBTFormatException("二重引用符の数が釣り合っていません");
		// The last segment has no separator after it, so its length is added here.
		Lengthes.add(length);
		length = 0;

		ArrayList<String> result = new ArrayList<String>();
		if (DEBUG) System.out.print("[DEBUG] 分割結果:");
		for (short i : Lengthes) {
			String s = CompatStr.substring(length, length + i);
			if (s.endsWith(",")) {
				s = s.substring(0, s.length() - 1);
			}
			result.add(s);
			if (DEBUG) System.out.print(" \"" + s + "\"");
			length += i;
		}
		if (DEBUG) System.out.println();

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Uses the same scan as splitValues but separates on top-level semicolons, which divide
	 * positions; for example, 1,2,3;4,5,6 gives 1,2,3 and 4,5,6.
	 */
	private static String[] splitPlaces(String CompatStr) throws NBTFormatException{
		if (DEBUG) {
			System.out.println("[DEBUG] 分割種:大分割");
			System.out.println("[DEBUG] 分割文字列: " + CompatStr);
		}

		char[] chars = CompatStr.toCharArray();
		boolean isString = false;
		boolean isEscape = false;
		short braceCount = 0;
		short bracketCount = 0;
		short length = 0;
		ArrayList<Short> Lengthes = new ArrayList<Short>();
		for (char c : chars) {
			++length;

			if (isString) {
				if (isEscape) {
					isEscape = false;
				}else if (c == '\\') {
					isEscape = true;
				}else if (c == '"') {
					isString = false;
				}
			}else {
				if (c == '"') {
					isString = true;
				}else if (c == ';') {
					if (braceCount == 0 & bracketCount == 0) {
						Lengthes.add(length);
						length = 0;
					}
				}else if (c == '{'){
					++braceCount;
				}else if (c == '}') {
					--braceCount;

					if (braceCount < 0) {
						throw new NBTFormatException("括弧が釣り合っていません");
					}
				}else if (c == '[') {
					++bracketCount;
				}else if (c == ']') {
					--bracketCount;

					if (bracketCount < 0) {
						throw new NBTFormatException("括弧が釣り合っていません");
					}
				}
			}
		}
		if (braceCount != 0) throw new NBTFormatException("括弧の数が釣り合っていません");
		if (bracketCount != 0) throw new NBTFormatException("括弧の数が釣り合っていません");
		if (isString) throw new NBTFormatException("二重引用符の数が釣り合っていません");
		Lengthes.add(length);
		length = 0;

		ArrayList<String> result = new ArrayList<String>();
		if (DEBUG) System.out.println("[DEBUG] 分割結果:");
		for (short i : Lengthes) {
			String s = CompatStr.substring(length, length + i);
			if (s.endsWith(";")) {
				s = s.substring(0, s.length() - 1);
			}
			result.add(s);
			if (DEBUG) System.out.println("[DEBUG]  " + s);
			length += i;
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Adds the minecraft: prefix when it is absent, then looks for a case-insensitive whole-line
	 * match in bid.lib in the working directory. The file is read again on each call, and a read
	 * error prints a message and counts as not found.
	 */
	private static boolean isBlockID(String id) {
		if (!id.startsWith("minecraft:")) {
			id = "minecraft:" + id;
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader("bid.lib"));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.equalsIgnoreCase(id)) {
					br.close();
					return true;
				}
			}
			br.close();
		}catch (IOException e) {
			System.out.println("bid.lib にアクセスできません。\nファイルが存在しないか、ファイルのアクセス権がない可能性があります。");
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true when every list has the same size as the first; at least one list must be
	 * passed.
	 */
	private static boolean sizeMatches(ArrayList<?>... lists) {
		int firstSize = lists[0].size();
		for (ArrayList<?> list : lists) {
			if (list.size() != firstSize) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the NBT for one falling block that carries a command block of the given type. A
	 * non-zero data adds a Data value, and auto adds auto:1b. A non-null base, the stack built so
	 * far, is attached as this entity's single passenger, so each call nests the previous result
	 * one level deeper.
	 */
	private static String cmdgen(String base, String command, int type, int data, boolean auto) {
		// type: 0 = command_block; 1 = chain_command_block; 2 = repeating_command_block; -1 = stone

		if (DEBUG) System.out.println("[DEBUG] 圧縮されたコマンド: " + command);
		StringBuilder cmd = new StringBuilder(CMD_CHIP[2][0]);
		if (type == -1) {
			cmd.append("stone,Time:1,DropItem:0");
		}else {
			if (type == 0) cmd.append("command_block");
			else if (type == 1) cmd.append("chain_command_block");
			else if (type == 2) cmd.append("repeating_command_block");
			if (data != 0) cmd.append(CMD_CHIP[2][1] + data);

			// Backslashes are doubled before quotes are escaped; in the other order, the
			// backslashes added for the quotes would be doubled too.
			cmd.append(CMD_CHIP[2][2] + command.replace("\\", "\\\\").replace("\"", "\\\"") + CMD_CHIP[2][3]);
			if (auto) cmd.append(CMD_CHIP[2][4]);
			cmd.append(CMD_CHIP[2][5]);
		}

		if (base != null) cmd.append(CMD_CHIP[1][0] + base + CMD_CHIP[1][1]);

		return cmd.toString();
	}

	/**
	 * Prints the usage help, which is shown when no arguments are given.
	 */
	private static void tutorial() {
		System.out.println("\nTUSB システム改変コマンド群を競合回避パッチに変換します。\n"
				+ "\n"
				+ "patchgen [!unpatch] <patch_id> <-i a.txt> [-o b.txt] [-c 8] [-u -1920,15,200]\n"
				+ "\n"
				+ " patch_id         パッチIDを指定します。 *必須\n"
				+ "                  パッチIDはシステムに変更が加えられた列の先頭に置かれるブロックのIDであり、\n"
				+ "                  本プログラムによって作成されたパッチの導入時の競合回避に使われます。\n"
				+ "                  既出でない、周囲に影響を与えないブロックのidを入れる必要があります。\n"
				+ " -i filename      入力ファイルを指定します。 *必須\n"
				+ "                  ファイルエンコードは現在使用しているシステムの設定に依存していて、\n"
				+ "                  このデバイスでは " + System.getProperty("file.encoding") + " である必要があります。空行と#で始まる行は無視されます。\n"
				+ "                  !SUCCESS:{json} と入力することにより、\n"
				+ "                  導入成功時全員のチャット欄に表示するメッセージを指定できます。\n"
				+ "                  また、同様に !FAILURE:{json} と入力することにより、\n"
				+ "                  導入失敗時全員のチャット欄に表示するメッセージを指定できます。\n"
				+ "                  どちらも1つのファイル中に2つ含めることはできません。\n"
				+ " -o filename      出力ファイルを指定します。\n"
				+ "                  省略した場合、コンソールに完成したコマンドを出力します。\n"
				+ " -c -1|5..        圧縮時の区切り数を指定します。-1で無圧縮になります。\n"
				+ "                  実行するコマンドは無圧縮だと必要な空間が膨大になったり、\n"
				+ "                  すべて実行しきる前に1分ルール(FallingSandのY軸移動時間上限)を超える場合があります。\n"
				+ "                  それらを阻止するために適切な圧縮率を付与してください。\n"
				+ " -u pos_list      パッチにより上書きされる列と前提パッチを指定します。\n"
				+ "                  はいここ。今回の解説で一番面倒くさいです。覚悟の準備をしておいてください。\n"
				+ "                  文章だけ長々語るのもあれなので実例を用意しました。猛者はそれで理解してくれるはず。\n"
				+ "                  ちょっと距離が空いてるんで下の方を参考にしてください。\n"
				+ " !unpatch         解除用パッチの作成時に*一番最初に*指定します。\n"
				+ "                  これを指定した場合、-uによる位置指定は指定しない限り前提はpatch_idに置き換えられ、\n"
				+ "                  上書き指定がfalseでない限り導入後には該当ブロックが空気に置き換えられます。\n"
				+ "                  上書きをfalseに設定した場合、入力ファイル内で該当ブロックをどのブロックにするか\n"
				+ "                  指定しておく必要があります。\n"
				+ "\n"
				+ "上書き列一覧は基本的に座標をカンマで区切る形にし、\n"
				+ "複数ある場合はセミコロンで座標同士を区切ります。ただし、終端にセミコロンは必要ありません。\n"
				+ "\n"
				+ " 例: -u 1145,14,72;1919,81,4545\n"
				+ "\n"
				+ "幾つかのパッチは事前に別のパッチが導入されていることを確認する必要があると思われます。\n"
				+ "その場合、セミコロンを一つ追加しパッチidを記載することで\n"
				+ "実行時にそのidのパッチがその列にあることが確認されます。\n"
				+ "*但し、前提パッチがない場合このオプションは記入しないでください！\n"
				+ "\n"
				+ " 例: -u 1234,5,67,diamond_block\n"
				+ "\n"
				+ "idを指定する場合、指定されたパッチ目印を上書きするかどうかを指定できます。\n"
				+ "セミコロンを追加しtrueで上書き、falseでそのままにすることが可能です。\n"
				+ "指定しなかった場合自動で上書きされます。\n"
				+ "\n"
				+ " 例: -u 987,6,54,stone,false\n"
				+ "\n"
				+ "!unpatch オプションが有効な場合、パッチidは自動でminecraft:airになり、\n"
				+ "指定がない限り条件にはパッチidが自動で入ります。\n"
				+ "条件文字列が空の場合も条件にはパッチidが指定されます。"
				+ "\n"
				+ " 例: stone -u 666,6,66;777,7,77,diamond_block\n"
				+ "  - 導入確認時666,6,66はstone、777,7,77はdiamond_blockであることを確認\n"
				+ "\n"
				+ "また、!unpatch オプションを付けると目印の上書きは強制され、\n"
				+ "上書き確認の代わりに何で上書きするかを指定できるようになります。\n"
				+ "\n"
				+ " 例: !unpatch lapis_block -u 2000,10,200;2048,16,256,,emerald_ore\n"
				+ "  - 2000,10,200のlapis_blockをairに、\n"
				+ "    2048,16,256のlapis_blockをemerald_blockに置き換え\n"
				+ "\n"
				+ "!unpatch オプションがない場合、条件パッチidを空にする事は出来ません。\n"
				+ "\n"
				+ "\n"
				+ "パッチIDについて:\n"
				+ " パッチIDは@で区切ることで最大3種類の情報を持たせることができます。\n"
				+ " 最初にブロックID、次にメタデータ、最後にNBTの順番である必要があります。\n"
				+ "  例: stone@1\n"
				+ "      command_block@2@{auto:1b}\n"
				+ " Javaの仕様により引用符を引数として与えたときエスケープの無いものは引用符が消滅するため、\n"
				+ " 入力時はテキストエディタ等で引用符(\")の手前にエスケープ(\\)を付ける必要があります。\n"
				+ " この時、既にあるエスケープにエスケープを重ねる必要はありません。"
		);
	}
}
