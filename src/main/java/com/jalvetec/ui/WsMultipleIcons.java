package com.jalvetec.ui;

/**
 * Component To Create a single icon from more than one icon
 */
public class WsMultipleIcons implements javax.swing.Icon {

    /**
     * Sum of width plus space for every icon, so it includes a trailing space: icons 16 and 24
     * wide with space 2 give 44.
     */
    private int totalWidth;
    private int maxHeight;
    private int space;
    private java.util.Vector<javax.swing.Icon> iconList;
    private int temporaryWidth;


    //// CONSTRUCTOR

    public WsMultipleIcons (javax.swing.ImageIcon ... iconList) {
        // A null array is allowed; a null element fails in addIcon. Every icon goes through
        // addIcon so the totals match the list.
        totalWidth =0;
        maxHeight=0;
        space =2;
        this.iconList = new java.util.Vector<javax.swing.Icon>();
        temporaryWidth =0;

        if (iconList != null) {

           for (int i=0;i<iconList.length;i++)
                addIcon(iconList[i]);

        }
    }

    /**
     * gain access to the space between icons
     * @return space pixels between icons
     */
    public int getSpace() {return space;}

    //// METHODS //////////////////////////////////////////////////

    /**
    * Method derived from the interface: javax.swing.Icon
    *
    * @param c           The component being painted
    * @param g           The graphics context of the component being painted
    * @param x           The X coordinate to paint the icon
    * @param y           The Y coordinate to paint the icon
    *
    */
    @Override
    public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {

        // Icons are painted left to right, each top-aligned at y; with the example above they
        // start at x and x+18.
        temporaryWidth =0;
        for (int i=0;i<iconList.size();i++) {

                iconList.get(i).paintIcon(c, g, x+temporaryWidth, y);
                temporaryWidth += (iconList.get(i).getIconWidth())+space;
       }
    }

    /**
     * Method derived from the interface: javax.swing.Icon
     *
     * @return The calculated total combined icon width
     */
    @Override
    public int getIconWidth() {return totalWidth;}

    /**
     * Method derived from the interface: javax.swing.Icon
     *
     * @return The calculated total combined icon height
     */
    @Override
    public int getIconHeight() {return maxHeight;}

    /**
     * adds a new icon to the icon list
     * @param icon the icon to be added
     */
    public void addIcon(javax.swing.Icon icon) {

        iconList.add(icon);
        // Sizes are read once, when the icon is added.
        totalWidth +=(icon.getIconWidth()+space);
        maxHeight = Math.max(maxHeight, icon.getIconHeight());
        
    }

    /**
     * removes an icon from the icon list
     * @param icon the icon to be removed
     */
    public void removeIcon(javax.swing.Icon icon) {

        // Removes the first equal entry only; an icon added twice is counted twice and needs two
        // removals.
        if (iconList.remove(icon)) {

            totalWidth -=(icon.getIconWidth()+space);
            // Rescanned because the removed icon may have been the tallest; an empty list gives 0.
            maxHeight = getMaxHeight();
        }
    }

    /**
     * Method used to calculate the maximum icon hight
     * @return The maximum height of the icons
     */
    private int getMaxHeight() {

        int max =0;

        for (int i=0;i<iconList.size();i++)
            max = Math.max(max, iconList.get(i).getIconHeight());

        return max;
    }
    /**
     * sets a new space between the icons
     * @param newSpace
     */
    public void setSpace(int newSpace) {totalWidth += (newSpace-space)*iconList.size(); this.space=newSpace;}
}
