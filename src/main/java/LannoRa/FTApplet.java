/*
 * Applet that lets a user choose a serial port and a sub-agent, then starts a CommServer on that
 * port whose output lands in the text pane. The page's parameters pick the mode: for userType "BO"
 * the user first picks a principal agent, whose sub-agents are fetched through
 * CommServer.getRetailerList, while any other user gets sub-agents straight from the retailerList
 * parameter. retailerMap is the shared state that either path fills and that the Connect toggle
 * hands to each new CommServer. The port combo holds only its placeholder until Get Port List is
 * pressed, so that press must come before any connect.
 */
package LannoRa;

import gnu.io.CommPortIdentifier;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

public class FTApplet extends JApplet {
    
    String url=null;
    String userName=null;
    String userType=null;

    /**
     * Sub-agent id (first field of an entry) to display name (second field); cleared and refilled
     * when a new agent is picked.
     */
    Map<String,String> retailerMap=new HashMap<String,String>();
    /**
     * Keyed the other way round from retailerMap, display name to id, because
     * cbAgentActionPerformed looks the id up from the selected combo text; two agents with the
     * same name both show in the combo but map to the later id.
     */
    Map<String,String> agentMap=new HashMap<String,String>();
    
    public void init() {

        // Any exception here, such as a missing userType, agentList or retailerList parameter
        // making equals or split fail on null, is only printed and stops the combos being filled
        // from that point on.
        try {
            // invokeAndWait blocks until the widgets exist, so cbAgent and cbRetailer are non-null
            // when the parsing below uses them.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    initComponents();
                }
            });
            url=getParameter("url");
            userName=getParameter("userName");
            userType=getParameter("userType");
            
            if(userType.equals("BO"))
            {
               String agentList=getParameter("agentList");
               // Entries are split on '|' and fields on ','; an entry is kept only with exactly
               // two fields, e.g. "4,North|bad|5,South" adds North and South, maps North to 4 and
               // South to 5, and skips "bad".
               String []agentListArr=agentList.split("\\|");
               String []agentInfoArr=null;
               for(int i=0;i<agentListArr.length;i++)
               {
                   agentInfoArr=agentListArr[i].split(",");
                   if(agentInfoArr.length == 2)
                   {
                      cbAgent.addItem(agentInfoArr[1]);
                      agentMap.put(agentInfoArr[1],agentInfoArr[0]);
                   }
               }
                
            }else
            {
                // Non-BO users never pick an agent, so the agent combo is hidden and sub-agents
                // come straight from the page.
                cbAgent.setVisible(false);
                
                String retailerList=getParameter("retailerList");
                String []retailerListArr=retailerList.split("\\|");
                String []retailerInfoArr=null;
                for(int i=0;i<retailerListArr.length;i++)
                {
                    retailerInfoArr=retailerListArr[i].split(",");
                    if(retailerInfoArr.length == 2)
                    {
                       cbRetailer.addItem(retailerInfoArr[1]);
                       // Same parsing as the agent list, but keyed by id: "7,Alpha" shows Alpha
                       // and stores 7 to Alpha.
                       retailerMap.put(retailerInfoArr[0],retailerInfoArr[1]);
                    }
                }
                
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initComponents() {
        btnGetPortList = new JButton();
        jtb = new JToggleButton();
        cbPort = new JComboBox<>();
        jsp = new JScrollPane();
        jtp = new JTextPane();
        cbRetailer = new JComboBox<>();
        cbAgent = new JComboBox<>();

        btnGetPortList.setText("Get Port List");
        btnGetPortList.setFocusPainted(false);
        btnGetPortList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGetPortListActionPerformed(evt);
            }
        });

        jtb.setText("Connect");
        jtb.setFocusPainted(false);
        jtb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jtbActionPerformed(evt);
            }
        });

        // Each combo starts with a placeholder at index 0, and the handlers treat index 0 as no
        // selection.
        cbPort.setModel(new DefaultComboBoxModel<>(new String[] { "Select Port" }));
        cbPort.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbPortActionPerformed(evt);
            }
        });

        jtp.setEditable(false);
        jtp.setFont(new Font("Arial", Font.PLAIN, 12));
        jtp.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        jsp.setViewportView(jtp);

        cbRetailer.setModel(new DefaultComboBoxModel<>(new String[] { "Select Sub Agent" }));
        cbRetailer.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        cbRetailer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbRetailerActionPerformed(evt);
            }
        });

        cbAgent.setModel(new DefaultComboBoxModel<>(new String[] { "Select Principal Agent" }));
        cbAgent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbAgentActionPerformed(evt);
            }
        });

        // Fixed leading gaps stack the controls in a column above the toggle, and the scroll pane
        // stretches to take the spare width and height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(131, 131, 131)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(cbRetailer, GroupLayout.Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cbAgent, GroupLayout.Alignment.LEADING, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(btnGetPortList)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cbPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(140, Short.MAX_VALUE))
            .addComponent(jsp, GroupLayout.DEFAULT_SIZE, 449, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGap(170, 170, 170)
                .addComponent(jtb, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(193, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnGetPortList)
                    .addComponent(cbPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(16, 16, 16)
                .addComponent(cbAgent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addComponent(cbRetailer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jtb)
                .addGap(13, 13, 13)
                .addComponent(jsp, GroupLayout.DEFAULT_SIZE, 32, Short.MAX_VALUE))
        );
    }

    private void btnGetPortListActionPerformed(ActionEvent evt) {
        // The list is rebuilt on each press, placeholder first, so index 0 stays the no-port entry
        // and ports from an earlier scan disappear.
        cbPort.removeAllItems();
        cbPort.addItem("Select Port");
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId = null;

        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            // Only serial ports are offered; any other port type the gnu.io enumeration reports is
            // skipped.
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                cbPort.addItem(portId.getName());
            }
        }

    }

    boolean server_OFF = true;
    /**
     * False only while jtbActionPerformed runs, so the synchronous event raised by its own
     * jtb.doClick call falls through without acting.
     */
    boolean toggle_action = true;
    private JComboBox cbAgent;
    private JComboBox cbPort;
    private JComboBox cbRetailer;
    private JButton btnGetPortList;
    private JScrollPane jsp;
    private JToggleButton jtb;
    private JTextPane jtp;

    private void jtbActionPerformed(ActionEvent evt) {

        if (toggle_action) {
            toggle_action = false;

            // server_OFF is true while no CommServer is running; it goes false only after cs is
            // built and started, and back to true after closePort.
            if (server_OFF) {

                // Index 0 is always the "Select Port" placeholder, which
                // btnGetPortListActionPerformed re-adds first, so any other index is a real port name.
                if (cbPort.getSelectedIndex() != 0) {
                    if (cbRetailer.getSelectedIndex() != 0) {
                        // A new CommServer is built on every connect and given retailerMap; for BO
                        // users that map holds entries only once an agent has been chosen.
                        cs = new CommServer(url,userName,retailerMap);
                        cs.setPort((String) cbPort.getSelectedItem());
                        cs.setTextPane(jtp);
                        // Port and text pane are set before commThread starts, and the label and
                        // server_OFF change only after it is running.
                        cs.commThread.start();
                        jtb.setText("Disconnect");
                        server_OFF = false;
                    } else {
                        // untoggle the button; the nested event is ignored via toggle_action
                        jtb.doClick();
                        // Clearing first means the hint replaces whatever the pane showed instead
                        // of being appended to it.
                        clearScreen();
                        showText("First select a retailer....");
                    }
                } else {
                    // Same untoggle-and-hint pattern as the missing-retailer case; the port is
                    // checked first, so a missing port is reported before a missing retailer.
                    jtb.doClick();
                    clearScreen();
                    showText("First select a com port....");
                }
            } else {
                // cs is non-null here, because server_OFF can only be false after the connect
                // branch has assigned and started it.
                cs.closePort();
                jtb.setText("Connect");
                server_OFF = true;
            }
            // Restored on every path that returns normally, including the doClick ones, so the
            // next real click is handled.
            toggle_action = true;

        }
    }

    private void cbPortActionPerformed(ActionEvent evt) {
        
    }

    private void cbRetailerActionPerformed(ActionEvent evt) {
        
    }
    
    private void cbAgentActionPerformed(ActionEvent evt) {
        System.out.println("cbAgentActionPerformed");
        // Index 0 is the placeholder, so picking it asks for an agent instead of fetching.
        if (cbAgent.getSelectedIndex() != 0) 
        {
             // The combo shows names, so the agent id sent with the request comes from agentMap;
             // the reply is parsed in the same id,name|id,name form as the page's retailerList
             // parameter.
             String retailerList = CommServer.getRetailerList(url,agentMap.get(cbAgent.getSelectedItem()));
             // A null or empty reply changes nothing, so the sub-agent combo and retailerMap keep
             // the previous agent's entries.
             if(retailerList!=null&&!retailerList.equals(""))
             {
                String []retailerListArr=retailerList.split("\\|");
                String []retailerInfoArr=null;
                
                // Map and combo are cleared together and the placeholder re-added first, so index
                // 0 keeps meaning no selection and each kept entry has its id in the map.
                retailerMap.clear();
                cbRetailer.removeAllItems();
                cbRetailer.addItem("Select Sub Agent");
               
                for(int i=0;i<retailerListArr.length;i++)
                {
                    retailerInfoArr=retailerListArr[i].split(",");
                    if(retailerInfoArr.length == 2)
                    {
                       cbRetailer.addItem(retailerInfoArr[1]);
                       retailerMap.put(retailerInfoArr[0],retailerInfoArr[1]);
                    }
                }
             }
        }else
        { 
            clearScreen();
            showText("First select an agent....");
        }
    }

    public void showText(String strText) {
        if (strText == null) {
            strText = "null";
        }
        // Appends with no separator, so successive calls run together on one line.
        jtp.setText(jtp.getText() + strText);

    }

    public void showTextln(String strText) {
        if (strText == null) {
            strText = "null";
        }
        // The line break goes before the text, not after it, so on an empty pane the first call
        // leaves a leading blank line and a following showText continues on the same line.
        jtp.setText(jtp.getText() + "\r\n"+strText);

    }

    public void clearScreen() {
        jtp.setText("");

    }

    /**
     * Null until the first connect; each connect replaces it with a new instance, and disconnect
     * closes the current one without clearing the field.
     */
    CommServer cs = null;
}
