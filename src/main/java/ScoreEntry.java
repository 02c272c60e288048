/**
 * Holds a name and a score. toString packs them into 16 characters: the name cut or space-padded
 * to 10, and the score's digits padded to 6.
 */
class ScoreEntry {
	String name;
	int score;

	public final String toString() {
		byte[] nameBytes=new byte[10];
		byte[] scoreBytes=new byte[6];
		String str = name.trim();
		String num = Integer.toString(score);
		int i;
		for (i=0; i<10 && i<str.length(); i++)
			nameBytes[i]=(byte)str.charAt(i);
		for(;i<10; i++)
			nameBytes[i]=' ';
		for (i=0; i<6  && i<num.length(); i++)
			scoreBytes[i]=(byte)num.charAt(i);
		for(;i<6 ; i++)
			scoreBytes[i]=' ';
		return new String(nameBytes)+new String(scoreBytes);
	}
}
