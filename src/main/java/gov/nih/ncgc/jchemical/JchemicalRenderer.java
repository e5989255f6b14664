package gov.nih.ncgc.jchemical;

import gov.nih.ncgc.chemical.Chemical;
import gov.nih.ncgc.chemical.ChemicalRenderer;
import gov.nih.ncgc.excelExport.MolRenderer;

import java.awt.Color;
import java.awt.Graphics2D;

public class JchemicalRenderer extends ChemicalRenderer {

	MolRenderer mrend = new MolRenderer();

	
	@Override
	public void setBackgroundColor(Color color) {
		mrend.setBackground(color);
	}

	@Override
	public Color getBackgroundColor() {
		return mrend.getBackground();
	}

	@Override
	public Color getBorderColor() {
		return mrend.getBorderColor();
	}

	@Override
	public boolean getBorderVisible() {
		return mrend.getBorderVisible();
	}

	@Override
	public void renderChem(Graphics2D g2, Chemical c, int x, int y, int width, int height, boolean round) {
		// Inputs that are not Jchemical are copied through SDF first. renderMol draws at the
		// origin, so the box is moved to x, y and back.
		g2.translate(x, y);
		mrend.renderMol(g2, Jchemical.makeJchemical(c).getMol(), width, height, round);
		g2.translate(-x, -y);
	}

}
