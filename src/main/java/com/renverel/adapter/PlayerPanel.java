package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The unskinned player: the title above the screen and the soft buttons below it, in mainPanel,
 * which the matte panel frames with the phone face. A face is a folder faces/NAME beside the
 * Controller with face.png, stretched behind the screen, and face.properties, the screen's
 * margins in it.
 */
public class PlayerPanel extends JPanel {

    public JPanel mainPanel = new JPanel(new BorderLayout());
    public JPanel componentPanel = new JPanel(new BorderLayout());
    /**
     * Stretches the face image over the whole matte panel. The border's margins keep mainPanel
     * inside the face's screen area.
     */
    public JPanel mattePanel = new JPanel(new BorderLayout()) {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (faceImage != null) g.drawImage(faceImage, 0, 0, getWidth(), getHeight(), this);
        }
    };

    JPanel screenPanel;
    Image faceImage;
    int[] matteLocation;

    public PlayerPanel(Controller controller, JLabel titleLabel, JPanel screenPanel, CommandPanel commandPanel) {
        super(new BorderLayout());
        this.screenPanel = screenPanel;
        titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        componentPanel.add(screenPanel, BorderLayout.CENTER);
        mainPanel.add(titleLabel, BorderLayout.NORTH);
        mainPanel.add(componentPanel, BorderLayout.CENTER);
        mainPanel.add(commandPanel, BorderLayout.SOUTH);
        mattePanel.add(mainPanel, BorderLayout.CENTER);
        // Not opaque, so the parent's background shows where the face image has no pixels, or
        // where there is no face.
        mattePanel.setOpaque(false);
        add(mattePanel, BorderLayout.CENTER);
    }

    /**
     * Not resizable, the framed screen keeps its size in the middle of the panel; resizable, it
     * fills it.
     */
    public void setResizable(boolean resizable) {
        remove(mattePanel);
        // A GridBagLayout with default constraints keeps its one child at its preferred size,
        // centred.
        setLayout(resizable ? new BorderLayout() : new GridBagLayout());
        add(mattePanel, resizable ? BorderLayout.CENTER : null);
        revalidate();
    }

    /**
     * Frames the screen with the face of that name; null takes the face away. Returns whether
     * the face was found.
     */
    public boolean applySkin(String face) {
        // The old face is cleared first, so a failed read never leaves it in place.
        faceImage = null;
        mattePanel.setBorder(null);
        // Taking the face away always succeeds.
        boolean found = face == null;
        if (face != null) {
            try {
                // A missing face gives a null stream. Properties.load then throws, and applySkin
                // returns false.
                InputStream in = Controller.class.getResourceAsStream("faces/" + face + "/face.properties");
                Properties properties = new Properties();
                properties.load(in);
                in.close();
                mattePanel.setBorder(BorderFactory.createEmptyBorder(margin(properties, "top"), margin(properties, "left"),
                                                                     margin(properties, "bottom"), margin(properties, "right")));
                faceImage = new ImageIcon(Controller.class.getResource("faces/" + face + "/face.png")).getImage();
                found = true;
            } catch (Exception e) {
                System.err.println("Error reading the phone face " + face + ": " + e);
            }
        }
        mattePanel.revalidate();
        mattePanel.repaint();
        return found;
    }

    static int margin(Properties properties, String side) {
        // A side that is not given counts as 0. A value that is not a number throws, and the face
        // counts as not found.
        return Integer.parseInt(properties.getProperty("margin." + side, "0").trim());
    }

    public void setMinimumMatteSize(int width, int height) {
        mattePanel.setMinimumSize(new Dimension(width, height));
        revalidate();
    }

    /**
     * Centres the framed screen, with its title and command bars, at x, y of a backdrop of
     * backdropWidth x backdropHeight, which the window's content pane shows centred.
     */
    public void setMattePanelLocation(int x, int y, int width, int height, int backdropWidth, int backdropHeight) {
        // Only the centre point and the backdrop size are kept. doLayout places the matte panel
        // from them.
        matteLocation = new int[] {x, y, backdropWidth, backdropHeight};
        setLayout(null);
        setPreferredSize(new Dimension(backdropWidth, backdropHeight));
        revalidate();
    }

    public void doLayout() {
        if (matteLocation == null) {
            super.doLayout();
        } else {
            Dimension size = mattePanel.getPreferredSize();
            Container pane = getRootPane() == null ? this : getRootPane().getContentPane();
            // With a pane of 800 x 600, a backdrop of 640 x 480 and x, y of 320, 200: 80 + 320 =
            // 400 and 60 + 200 = 260. A pane smaller than the backdrop puts its corner at 0, 0.
            Point centre = SwingUtilities.convertPoint(pane, Math.max(0, (pane.getWidth() - matteLocation[2]) / 2) + matteLocation[0],
                                                       Math.max(0, (pane.getHeight() - matteLocation[3]) / 2) + matteLocation[1], this);
            // Centred at its preferred size: 200 x 300 about 400, 260 gives a corner at 300, 110.
            mattePanel.setBounds(centre.x - size.width / 2, centre.y - size.height / 2, size.width, size.height);
        }
    }

    /**
     * Shows panel in place of the screen, at the screen's size; null brings the screen back.
     */
    public void displayAlternatePanel(JPanel panel) {
        // The alternate panel takes the screen's size so the window keeps its size. null clears
        // it, and the screen's own size applies again.
        componentPanel.setPreferredSize(panel == null ? null : screenPanel.getPreferredSize());
        componentPanel.removeAll();
        componentPanel.add(panel == null ? screenPanel : panel, BorderLayout.CENTER);
        componentPanel.revalidate();
        componentPanel.repaint();
    }
}
