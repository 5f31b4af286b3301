/*
 * Lays out labelled rows of Swing components on a GridBagLayout. addRow records each row's
 * components together with a per-cell span, fill and insets; pack later turns those records into
 * GridBagConstraints and adds the components. Cells are placed left to right, each one starting
 * after the previous cell's width, and the last cell of a short row is stretched toward the right
 * edge. The direct add methods are disabled, so components enter only through addRow followed by
 * pack. Span, fill, insets and weight settings take effect only when pack runs, so they must be
 * set before it.
 */
package com.jalvetec.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FormPanel extends JPanel {

/**
 * Index of the last added row, -1 until the first addRow; the setters that take no row index act
 * on this row.
 */
private int    rowsCounter = -1;

  /**
   * Upper limit on cells per row, label included; pack also stretches the last cell of a short row
   * toward this width.
   */
  private int     maxCols;
  /**
   * Default fill, copied into each CellSpan when its cell is created.
   */
  private int     fill;
  /**
   * Four parallel grids indexed [row][cell]; addRow appends to all four together, so one cell
   * position refers to the same component in each.
   */
  private ArrayList<ArrayList<Component>> componentsGrid;
  private ArrayList<ArrayList<CellSpan>>  componentsSpanX;
  private ArrayList<ArrayList<CellSpan>>  componentsSpanY;
  private ArrayList<ArrayList<Insets>>    componentsInsets;
  
  /**
   * Both stay null until a weight is set; while they are null, the getters give all extra space to
   * the last column and the last row.
   */
  private float[] columnWeights;
  private float[] rowWeights;
  
  //                                                   top, left,    bottom,  right
  private Insets insets   = new Insets                ( 5,    5,          0,      5);
  
  /**
   * When true, pack widens a width-1 last cell in a row that has fewer than maxCols cells.
   */
  private boolean strechLastRowComponentGridWidth = true;
  

  /**
   * Creates new <code>FormPanel</code>
   * @param rows unused
   * @param maxCols max columns that form can have
   * @param fill default fill for the componetns, see <code>GridBagConstraints</code>
   */
  public FormPanel( int rows, int maxCols, int fill) {
    super();
    this.maxCols = maxCols;
    this.fill = fill;
    
    componentsGrid   = new ArrayList<ArrayList<Component>>();
    componentsSpanX  = new ArrayList<ArrayList<CellSpan>>();
    componentsSpanY  = new ArrayList<ArrayList<CellSpan>>();
    componentsInsets = new ArrayList<ArrayList<Insets>>();
    
    setLayout( new GridBagLayout() );
    
  }
  
  public FormPanel (int maxCols, int fill) {
    this(0, maxCols, fill);
  }
  
  /**
   * Every cell records this same Insets object unless setCellInsets replaces it for that cell.
   */
  public FormPanel (int maxCols, int fill, Insets insets) {
    this(0, maxCols, fill);
    this.insets = insets;
  }


 
  /**
   * A non-null text becomes a JLabel in the first cell, so it counts toward maxCols. Example with
   * maxCols 5: text plus four components fills the row, while text plus five components throws
   * IllegalArgumentException before anything is recorded.
   */
  public void addRow( String text, Component ... c ) {

    boolean nullText = text == null;
    int rowSize = nullText  ? c.length     : c.length + 1;
    
    if (rowSize > maxCols) {
      throw new IllegalArgumentException( String.format("Can not add column #%1$d, max allowed columns number is %2$d", rowSize, maxCols ) );
    }
    // Incremented only after the size check, so a rejected row leaves the grids unchanged.
    rowsCounter++;
    
    componentsGrid.add  (rowsCounter, new ArrayList<Component>() );
    componentsSpanX.add (rowsCounter, new ArrayList<CellSpan>() );
    componentsSpanY.add (rowsCounter, new ArrayList<CellSpan>() );
    componentsInsets.add(rowsCounter, new ArrayList<Insets>() );

    if( !nullText ) {
      JLabel l = new JLabel(text);
      componentsGrid                 .get(rowsCounter).add (l);
      componentsSpanX                .get(rowsCounter).add (new CellSpan() );
      componentsSpanY                .get(rowsCounter).add (new CellSpan() );
      componentsInsets               .get(rowsCounter).add (insets);
    }



    for( int i = 0; i < c.length; i++) {
      componentsGrid                 .get(rowsCounter).add (c[i]);
      componentsSpanX                .get(rowsCounter).add (new CellSpan() );
      componentsSpanY                .get(rowsCounter).add (new CellSpan() );
      componentsInsets               .get(rowsCounter).add (insets);
    }
    

  }
  public void addRow( Component ... c ) {
    addRow(null, c);
  }
  
  /**
   * Acts on the recorded components, so it works before or after pack.
   */
  public void setRowVisible (int rowIndex, boolean visible) {
    if(rowIndex >= componentsGrid.size() ) {
      throw new IllegalStateException("Row index: " + rowIndex + " Does not exist!");
    }

     for(Component component : componentsGrid.get(rowIndex)) {
        component.setVisible(visible);
     }
  }


  
  /**
   * Builds constraints row by row and adds each cell. Positions come from the previous cell's
   * width: widths 1, 3, 1 put the cells at gridx 0, 1 and 4. For stretching, with maxCols 5 and a
   * three-cell row whose last cell has width 1, that cell's gridwidth becomes 5 - 3 + 1 = 3.
   */
  public void pack() {
    CellSpan prevSpanX = null;
    
    //ROWS
    for (int rowIndex = 0; rowIndex < componentsGrid.size(); rowIndex++) {
      
      int gridx = -1; //Grid column index
      
      ArrayList<Component> row = componentsGrid.get(rowIndex);      
      
      // One constraints object is reused for every cell of the row; GridBagLayout copies the
      // constraints when a component is added, so later changes do not affect cells already added.
      GridBagConstraints gbc = createGridBagConstraints( rowIndex );

      gbc.weighty = getRowWeight(rowIndex);
      
      // Anchoring the last row
      if (rowIndex == componentsGrid.size()-1) {
        gbc.anchor = GridBagConstraints.NORTHWEST;
      }
      
      //ROW ELEMENTS
      for(int rowElementIndex=0; rowElementIndex < row.size() ; rowElementIndex++) {

        gridx = (prevSpanX != null) 
              ? gridx + prevSpanX.span 
              : gridx + 1; 
        
        gbc.gridx      = gridx;
        gbc.gridwidth  = getCellWidth (rowElementIndex, rowIndex);
        gbc.gridheight = getCellHeight(rowElementIndex, rowIndex);
        
        // The weight is looked up by the cell's position in the row, not by its gridx, so the two
        // differ once an earlier cell spans more than one column.
        gbc.weightx    = getColummWeight(rowElementIndex);
        
        gbc.fill       = getCellFill ( rowElementIndex, rowIndex );
        gbc.insets     = getCellInsets(rowElementIndex, rowIndex);
        
        //For the last element of the row:
        //if the row size is less than maxAllowedColumns then 
        //    stretch a single-width component over the remaining columns
        //else if the weight array is null
        //    then set the weight for the last element
        if(rowElementIndex == row.size()-1 ) {
          if(row.size() < maxCols) {
            if(strechLastRowComponentGridWidth && gbc.gridwidth == 1) {
              gbc.gridwidth  = maxCols - row.size() + 1;              
            }
          } else if (columnWeights == null) {
            gbc.weightx = 1.0f; 
          }
        }
        
        // super.add is required because this class's own add overloads throw.
        super.add(row.get(rowElementIndex), gbc);

        prevSpanX = componentsSpanX.get(rowIndex).get(rowElementIndex);

      }
      // Reset so the next row starts again at gridx 0.
      prevSpanX = null;
    }
    
  }
  
  private Insets getCellInsets(int x, int y) {
    return componentsInsets.get(y).get(x);
  }

  /**
   * Fill is read from the width record; the width and height setters both write the fill into both
   * records, so the most recent of them decides the fill.
   */
  private int getCellFill (int x, int y) {
    return componentsSpanX.get(y).get(x).fill;
  }
  
  private int getCellWidth (int x, int y) {
    return componentsSpanX.get(y).get(x).span;
  }
  
  private int getCellHeight (int x, int y) {
    return componentsSpanY.get(y).get(x).span;
  }
    
  /**
   * Base constraints for a row: gridx 0, NORTHWEST anchor, and the panel's default insets and
   * fill. pack overrides position, size, weights, fill and insets for each cell.
   */
  public GridBagConstraints createGridBagConstraints( int gridy ) {

// anchor : one of the GridBagConstraints' constants: CENTER, NORTH, NORTHEAST,
//          EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, or NORTHWEST
//     fill: to take up extra space if the component's display area is larger
//           than the component's requested size.  In the order BOTH, HORIZONTAL,
//           NONE, and VERTICAL
// insets : Space between the Component's display area and the edges of its
//          display area
//           top      left     bottom   right
    GridBagConstraints gbc     = new GridBagConstraints();  
    
    gbc.gridx                  = 0;
    gbc.anchor                 = GridBagConstraints.NORTHWEST;
    gbc.insets                 = insets;
    
    gbc.gridy                  = gridy;
    
    gbc.fill                   = fill;
    
    return gbc;
  }

  /**
   * Every direct add throws IllegalStateException so components cannot bypass the recorded grid;
   * use addRow, then pack.
   */
  @Override
  public Component add(Component comp, int index) {
    throw new IllegalStateException ();
  }

  @Override
  public void add(Component comp, Object constraints, int index) {
    throw new IllegalStateException ();
  }

  @Override
  public void add(Component comp, Object constraints) {
    throw new IllegalStateException ();
  }

  @Override
  public Component add(Component comp) {
    throw new IllegalStateException ();
  }

  @Override
  public Component add(String name, Component comp) {
    throw new IllegalStateException ();
  }


  /**
   * Per-cell record of span and fill; each cell has one record for width and one for height.
   */
  private class CellSpan {
    int span = 1; // Number of columns - intialised to 1
    int fill;
    private CellSpan() {
      fill = FormPanel.this.fill;
    }
  }
  
  /**
   * Sets columns weight. Default is 1 for the last column and 0 for all other.
   * @param column index
   * @param weight 0 to 1 
   */
  public void setColumnWeight(int column, float weight) {
    // Allocated on first use with maxCols zeros, so setting one column's weight removes the last
    // column's implicit weight of 1; set every column that should grow.
    if (columnWeights == null) {
      columnWeights = new float[maxCols];
    }
    
    if (column >= 0 && column < columnWeights.length) {
      if (weight < 0 || weight > 1) {
        // A weight outside 0..1 and an unknown column both raise ArrayIndexOutOfBoundsException.
        throw new ArrayIndexOutOfBoundsException("Invalid column weight " + weight); 
      } else {
        columnWeights[column] = weight;
      }
    } else {
      throw new ArrayIndexOutOfBoundsException("No such column " + column);
    }
  }
  
  public void setRowWeight(int row, float weight) {
    // Grows the array to the current row count and keeps earlier weights; rows added later fall
    // outside it and get weight 0. Example: with 3 rows, setRowWeight(0, 0.5f) gives {0.5, 0, 0},
    // and the last row loses its default weight of 1.
    if(rowWeights == null || rowWeights.length < componentsGrid.size()) {
      rowWeights = java.util.Arrays.copyOf(rowWeights == null ? new float[0] : rowWeights, componentsGrid.size());
    }

    if (row >= 0 && row < rowWeights.length) {
      if (weight < 0 || weight > 1) {
        throw new ArrayIndexOutOfBoundsException("Invalid row weight " + weight); 
      } else {
        rowWeights[row] = weight;
      }
    } else {
      throw new ArrayIndexOutOfBoundsException("No such row " + row);
    }
  }
  
  /**
   * With no custom weights, only the last row gets weight 1, which keeps the form packed at the
   * top. With custom weights, rows beyond the array get 0.
   */
  public float getRowWeight (int row) {
    float weighty = 0.0f;
    
    if (rowWeights == null) {
      if (row == componentsGrid.size()-1) {
        weighty = 1.0f;
      }
    } else if (row < rowWeights.length) {
      weighty = rowWeights[row];
    }
    
    return weighty; 
  }
  
  /**
   * With no custom weights, only column maxCols-1 gets weight 1; otherwise the stored value is
   * returned.
   */
  public float getColummWeight (int column) {
    float weightx = 0.0f;
    
    if (columnWeights == null) {
      if (column == maxCols-1) {
        weightx = 1.0f;
      }
    } else {
      weightx = columnWeights[column];
    }
    
    return weightx; 
  }
  
  @Override
  public void setEnabled (boolean isEnabled) {
    for (int i = 0; i < componentsGrid.size(); i++) {
      for(Component component: componentsGrid.get(i)) {
        component.setEnabled(isEnabled);
      }
    }
  }
  
  /**
   * Affects later addRow size checks and the last-cell stretch in pack.
   */
  public void increaseMaxColumnAlwoed (int increment) {
    maxCols += increment;
  }

  /**
   * Both indices count cells within the row, label included, not grid columns. The fill goes into
   * both span records so getCellFill sees it.
   */
  public void setCellWidth(int x, int y, int gridWidth, int fill) {
    componentsSpanX.get(y).get(x).span=gridWidth;
    componentsSpanX.get(y).get(x).fill=fill;
    componentsSpanY.get(y).get(x).fill=fill;
  }

  public void setCellWidth(int x, int y, int gridWidth) {
    setCellWidth(x, y, gridWidth, fill);
  }

  /**
   * Without a row index, these act on the most recently added row.
   */
  public void setCellWidth(int x, int gridWidth) {
    setCellWidth(x, rowsCounter, gridWidth, fill);
  }

  public void setCellWidthAndFill(int x, int gridWidth, int fill) {
    setCellWidth(x, rowsCounter, gridWidth, fill);
  }
  
  /**
   * Sets how many grid rows cell x of row y spans, and writes the fill into both records as
   * setCellWidth does.
   */
  public void setCellHeight(int x, int y, int gridHeight, int fill) {
    componentsSpanY.get(y).get(x).span=gridHeight;
    componentsSpanY.get(y).get(x).fill=fill;
    componentsSpanX.get(y).get(x).fill=fill;
  }

  public void setCellHeight(int x, int y, int gridHeight) {
    setCellHeight(x, y, gridHeight, fill);
  }

  public void setCellHeight(int x, int gridHeight) {
    setCellHeight(x, rowsCounter, gridHeight, fill);
  }

  public void setCellHeightAndFill(int x, int gridHeight, int fill) {
    setCellHeight(x, rowsCounter, gridHeight, fill);
  }
  
  /**
   * Replaces the shared default insets for this one cell only.
   */
  public void setCellInsets (int x, int y, Insets insets) {
    componentsInsets.get(y).set(x, insets);
  }
  
  public void setStrechLastRowComponentGridWidth(boolean b) {
    this.strechLastRowComponentGridWidth = b;
  }
  
  /**
   * Demo with five columns and fill NONE. Row 1 uses all five cells; cell 1 of row 0 spans three
   * columns with large insets, cell 2 of row 3 spans two columns, and cell 4 of row 1 spans two
   * grid rows.
   */
  public static void main(String[] args) {
    
    FormPanel panel = new FormPanel(5, GridBagConstraints.NONE);

    panel.addRow("Row0", new JComboBox (new Object[] {1,2,3}), new JLabel("Label"));

    panel.addRow("Row1", new JComboBox (new Object[] {1,2,3}), new JLabel("Label"), new JTextField("Hello World"), new JTextField("Hello World"));

    panel.addRow("Row2", new JComboBox (new Object[] {1,2,3}), new JTextField("Hello World"));

    

    panel.addRow("Row3", new JComboBox (new Object[] {1,2,3}), new JTextField("Hello World"));
   
    panel.setCellWidth(1,0, 3, GridBagConstraints.HORIZONTAL);
    panel.setCellWidth(2,3, 2, GridBagConstraints.HORIZONTAL);    
    
    panel.setCellInsets(1, 0, new Insets ( 100, 100, 100, 100 ));
    panel.setCellHeight(4,1,2, GridBagConstraints.VERTICAL);
    panel.pack();
    
    JFrame f = new JFrame();
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.setContentPane(panel);
    f.pack();
    f.setVisible(true);
  }
  
}
