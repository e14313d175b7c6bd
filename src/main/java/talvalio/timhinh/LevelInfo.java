/*
 * Holds the settings of one level, read from a per-level XML asset by Load; callers read the
 * public fields directly after Load has run.
 */
package talvalio.timhinh;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.XmlReader;

public class LevelInfo {
	public int 		level;
	public double 	time;
	public double 	time2;
	public int 		row;
	public int 		col;
	public int 		star2;
	public int 		star3;
	public int 		swap;
	public int 		swap2;
	public int 		bHint;
	public int 		bTime;
	public int 		bScore;
	public int 		bonus;
	public String 	pack;
	
	
	/**
	 * Starts pack as an empty string so it is non-null before Load runs; the numeric fields stay 0
	 * until Load sets them.
	 */
	public LevelInfo(){
		pack = "";
	}
	
	/**
	 * Fills every field from the same-named child of data/Level<_level>.xml. A file that can't be
	 * read or parsed only prints a stack trace and is not rethrown.
	 */
	public void Load(int _level)
	{
		// Level 5, for example, reads the internal asset data/Level5.xml.
		FileHandle stream = Gdx.files.internal("data/Level"+_level+".xml");
		XmlReader xml = new XmlReader();
		
		try {			
			XmlReader.Element xml_element = xml.parse(stream);
			XmlReader.Element ele =  xml_element.getChildByName("Level"); 
			// Fields are set one at a time in this order, so a failure part-way leaves the earlier
			// fields updated and the later ones unchanged; a NumberFormatException from text that
			// is not a number is not caught by the handler below.
			level 	= Integer.parseInt(ele.getText());
			time 	= Double.parseDouble(xml_element.getChildByName("Time").getText());
			time2 	= Integer.parseInt(xml_element.getChildByName("Time2").getText());
			row 	= Integer.parseInt(xml_element.getChildByName("Row").getText());
			col 	= Integer.parseInt(xml_element.getChildByName("Col").getText());
			star2 	= Integer.parseInt(xml_element.getChildByName("Star2").getText());
			star3 	= Integer.parseInt(xml_element.getChildByName("Star3").getText());
			swap 	= Integer.parseInt(xml_element.getChildByName("Swap").getText());
			swap2 	= Integer.parseInt(xml_element.getChildByName("Swap2").getText());
			bHint 	= Integer.parseInt(xml_element.getChildByName("BHint").getText());
			bTime 	= Integer.parseInt(xml_element.getChildByName("BTime").getText());
			bScore 	= Integer.parseInt(xml_element.getChildByName("BScore").getText());
			bonus 	= Integer.parseInt(xml_element.getChildByName("Bonus").getText());
			pack 	= xml_element.getChildByName("Pack").getText();
		}
		catch (SerializationException e) {
			e.printStackTrace();			
		}		
	}
}
