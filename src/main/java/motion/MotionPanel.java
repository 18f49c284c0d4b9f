/*
 * Draws a controller picture and turns clicks on it into robot commands sent to the WSControl
 * service of a qimessaging session. A click inside one of eight arrow regions moves the robot by a
 * distance chosen in a combo box, a click inside one of two circles turns it by a chosen angle,
 * and anything else only shows an invalid-area note. setAutoStatus switches the automatic motion
 * mode and shows the status the service reports back.
 */
package motion;

import com.aldebaran.qimessaging.Session;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lorvevel.LorveVelMain;

public class MotionPanel extends  JPanel  {
    
    Image image;
    LorveVelMain main;
    boolean automode=true;
    /**
     * Four corner points per arrow region, indexed like direct: front, then clockwise through
     * right, rear and left. Even indexes are axis-aligned boxes; odd ones are diagonal boxes
     * tested against x+y and y-x.
     */
    private final int [][][] cp={
        {{250,40},{250,130},{285,40},{285,130}},
        {{315,145},{380,80},{340,170},{405,105}},
        {{360,200},{360,235},{445,200},{445,235}},
        {{315,295},{340,270},{390,370},{415,345}},
        {{255,310},{255,400},{290,310},{290,400}},
        {{130,335},{195,270},{155,360},{220,295}},
        {{85,205},{85,240},{175,205},{175,240}},
        {{125,100},{150,85},{190,175},{215,150}}
    };
    public String [] direct={"前方","右前方","右方","右後方","後方","左後方","左方","左前方"};
    public MotionPanel(LorveVelMain pmain){
        main=pmain;
        URL filename = getClass().getResource("/controller.jpg");
        image = Toolkit.getDefaultToolkit().getImage(filename);
        addMouseListener(new ControllerListener());
    }
    public void stopMotion(Session session){
        try {
            com.aldebaran.qimessaging.Object control;
            control = main.session.service("WSControl");
            control.call("stopMotion" );
        } catch (Exception ex) {
            Logger.getLogger(MotionPanel.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    public void setAutoStatus(Session session,String on){
        int ret=-1;
        try {
            com.aldebaran.qimessaging.Object control;
            control = session.service("WSControl");
            control.call("setAutoMotion",on );
            // The status is read one second after the switch; an interrupt just ends the wait
            // early.
            try {Thread.sleep(1000);} catch (InterruptedException ex) {}                                
            // A non-Integer result throws inside the try, so ret stays -1.
            ret=(Integer) control.call("getAutoStatus").get();
        } catch (Exception ex) {
            Logger.getLogger(MotionPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Values outside -1..3 change neither the label nor automode, and -1 leaves automode as it
        // was. If a call throws, ret stays -1 and the label shows the failure text.
        switch(ret) {
            case -1:
                main.autoStatusLabel.setText("データ取得に失敗");
                System.out.println("データ取得に失敗");
                break;
            case 0:
                main.autoStatusLabel.setText("全無効");
                System.out.println("全無効");
                automode=false;
                break;
            case 1:
                main.autoStatusLabel.setText("基礎検知有効");
                System.out.println("基礎検知有効");
                automode=true;
                break;
            case 2:
                main.autoStatusLabel.setText("衝突防止有効");
                System.out.println("衝突防止有効");
                automode=true;
                break;         
            case 3:
                main.autoStatusLabel.setText("全有効");
                System.out.println("全有効");
                automode=true;
                break;                        
        }
    }
    void execMotion(double x,double y,double z){
        // Without a connection only a dialog is shown; failures of the service call are logged and
        // not reported to the user.
        if(!main.connected){
            JOptionPane.showMessageDialog(this, "ロボットに接続していません。");
            return;
        }
        try {
            com.aldebaran.qimessaging.Object control;
            control = main.session.service("WSControl");
            control.call("jmoveTo",x,y,z);
        } catch (Exception ex) {
            Logger.getLogger(MotionPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public class ControllerListener extends MouseAdapter{
        @Override
        public void mouseClicked(MouseEvent e) {
            int x,y;
            double deg,idis,dx=0,dy=0,rot;
            String term [],dir,dis_i,deg_i;
            x=e.getX();
            y=e.getY();
            int dc=directionConverter(x,y);
            double [] ret=rotationConverter(x,y);
            if(dc>=0){
                dir=direct[dc]; // 方向テキスト
                // Only the first whitespace-separated token of the chosen item is parsed and
                // divided by 100: an item starting with 50 gives 0.5 forward for front, and about
                // 0.354 on each axis for a diagonal.
                dis_i=(String)main.distanceComboBox.getSelectedItem();
                dis_i=dis_i.trim();
                term = dis_i.split("\\s+");
                idis=Double.valueOf(term[0]);
                main.motionCommandField.setText(" 方向 = "+dir+" 距離 = "+dis_i);
                // Front is +dx and right is -dy, so rear is -dx and left is +dy; diagonals split
                // the distance by √2 on both axes.
                switch(dc){
                    case 0:
                        dx=idis/100;dy=0;break;
                    case 1:
                        dx=(idis/Math.sqrt(2))/100;dy=-(idis/Math.sqrt(2))/100;break;
                    case 2:
                        dx=0;dy=-(idis)/100;break;
                    case 3:
                        dx=-(idis/Math.sqrt(2))/100;dy=-(idis/Math.sqrt(2))/100;break;
                    case 4:
                        dx=-(idis)/100;dy=0;break;
                    case 5:
                        dx=-(idis/Math.sqrt(2))/100;dy=(idis/Math.sqrt(2))/100;break;
                    case 6:
                        dx=0;dy=(idis)/100;break;
                    case 7:
                        dx=(idis/Math.sqrt(2))/100;dy=(idis/Math.sqrt(2))/100;break;
                    default:
                        break;
                }
                execMotion(dx,dy,0);
            }else if(ret[0]>0){ // 回転
                if(ret[0]>=2) dir="右";
                else dir="左";
                deg_i=(String)main.rotationComboBox.getSelectedItem();
                main.motionCommandField.setText(dir+"回転 "+deg_i);
                deg_i=deg_i.trim();
                term = deg_i.split("\\s+");
                deg=Double.valueOf(term[0]);
                // Degrees become radians, 90 giving about 1.571; the right circle negates this for
                // a clockwise turn.
                rot=(deg/180)*Math.PI;
                if(ret[0]==2) rot=-rot;
                execMotion(0,0,rot);                
            }else{
                main.motionCommandField.setText(" 無効領域");
            }
        }        
    }
    /**
     * Even regions are checked before odd ones, so a point in both gets the even index. Region 0
     * holds 250<x<285 and 40<y<130; region 1 needs 460<x+y<510 and -300<y-x<-170, which (350,135)
     * meets with 485 and -215. Returns -1 outside all eight.
     */
    int directionConverter(int x,int y){
        int res=-1;
        if(x > cp[0][0][0] && x < cp[0][2][0] && y < cp[0][1][1] && y > cp[0][2][1]){
            res=0;
        }else if(x > cp[2][0][0] && x < cp[2][2][0] && y < cp[2][1][1] && y > cp[2][2][1]){ 
            res=2;
        }else if(x > cp[4][0][0] && x < cp[4][2][0] && y < cp[4][1][1] && y > cp[4][2][1]){ 
            res=4;
        }else if(x > cp[6][0][0] && x < cp[6][2][0] && y < cp[6][1][1] && y > cp[6][2][1]){
            res=6;
        }else
        if(x+y > cp[1][0][0]+cp[1][0][1] && -x+y > -cp[1][1][0]+cp[1][1][1] && -x+y < -cp[1][2][0]+cp[1][2][1] && x+y < cp[1][3][0]+cp[1][3][1]){
            res=1;
        }else if(x+y > cp[3][0][0]+cp[3][0][1] && -x+y > -cp[3][1][0]+cp[3][1][1] && -x+y < -cp[3][2][0]+cp[3][2][1] && x+y < cp[3][3][0]+cp[3][3][1]){
            res=3;
        }else if(x+y > cp[5][0][0]+cp[5][0][1] && -x+y > -cp[5][1][0]+cp[5][1][1] && -x+y < -cp[5][2][0]+cp[5][2][1] && x+y < cp[5][3][0]+cp[5][3][1]){
            res=5;
        }else if(x+y > cp[7][0][0]+cp[7][0][1] && -x+y > -cp[7][1][0]+cp[7][1][1] && -x+y < -cp[7][2][0]+cp[7][2][1] && x+y < cp[7][3][0]+cp[7][3][1]){
            res=7;
        }
        return res;
    }
    /**
     * Returns {code, degrees, radians}: code 1 for the left circle around (100,450), 2 for the
     * right one around (430,450), each of radius under 50, and -1 elsewhere with both angles 0;
     * the click handler uses only the code.
     */
    double [] rotationConverter(double x,double y){
        double rad=0,deg=0,rot=-1;
        if(Math.sqrt((x - 100)*(x - 100) + (y - 450)*(y - 450)) < 50){
            rot=1; // 反時計回転
            rad=Math.atan2(100 - x,450 - y);
            deg=rad * 180 / Math.PI;
        }else if(Math.sqrt((x - 430)*(x - 430) + (y - 450)*(y - 450)) < 50){
            rot=2; // 時計回転
            rad=Math.atan2(430 - x,450 - y);
            deg= rad * 180 / Math.PI;
        }
        double [] ret={rot,deg,rad};
        return ret;
    }    
    @Override
    public void paint(Graphics g) {    
        // Toolkit loads the image lazily; passing this as observer lets the panel repaint once it
        // has arrived.
        g.drawImage(image, 6, 6, this);
    }
}
