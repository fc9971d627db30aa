/*
 * Shows discovered Bluetooth devices in a RecyclerView, forwarding row taps and turn-off taps to
 * HomeFragment and letting the fragment mark which row is connected. Every holder the adapter
 * creates is also kept in viewHolders, so the check and turn-off marks are set by walking those
 * holders and matching each one's displayed address text, not by rebinding. A holder finds its
 * child views only in setViewInfo, so its views are unset until its first bind. Adding or clearing
 * devices does not notify; only putRowOnTopOfList refreshes the list itself.
 */
package com.calrerio.smart_analysis.utils.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.fragments.HomeFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class BluetoothDiscoveredDevicesListAdapter extends RecyclerView.Adapter<BluetoothDiscoveredDevicesListAdapter.BluetoothDiscoveredDevicesViewHolder> {
    private HomeFragment fragment = null;
    /**
     * Stored raw but read only as BluetoothDevice; it is the caller's list object, so outside
     * changes show here.
     */
    private ArrayList devices;
    private Context context;
    /**
     * Each holder created in onCreateViewHolder is added here, and none is removed in this class,
     * so it covers recycled and off-screen holders too.
     */
    private ArrayList viewHolders = new ArrayList();

    public BluetoothDiscoveredDevicesListAdapter(Context context, HomeFragment fragment ,
                                                 ArrayList<BluetoothDevice> devices) {
        this.devices = devices;
        this.context = context;
        this.fragment = fragment;
    }



    public void addBluetoothDiscoveredDevice(BluetoothDevice device){
        devices.add(device);
    }



    /**
     * Linear scan returning the first index with an equal address, or -1 when no device matches or
     * the list is empty.
     */
    public int getPositionInListBasedOnDeviceAddress(String bluetoothAddress){
        int position = -1;
        for (int h = 0; h < devices.size(); h++){
            if (((BluetoothDevice)devices.get(h)).getAddress().equals(bluetoothAddress)){
                position = h;
                break;
            }
        }
        return position;

    }




    public void putRowOnTopOfList(int position){


        try{
            // Swaps the device at position with the one at index 0, e.g. position 3 trades places
            // with the top row. A bad index such as -1 throws on this read, before any set, so the
            // list stays unchanged and the exception is only printed.
            BluetoothDevice bluetoothDevice = (BluetoothDevice) devices.get(position);
            BluetoothDevice bluetoothDeviceIndicatedInPositionZero = (BluetoothDevice) devices.get(0);
            devices.set(0,bluetoothDevice);
            devices.set(position,bluetoothDeviceIndicatedInPositionZero);
            // The fragment is told the connected device now sits at index 0 before the full
            // refresh.
            fragment.setPositionInTheViewHolderOfTheConnectedDevice(0);
            notifyDataSetChanged();

        }catch (Exception e){
            e.printStackTrace();
        }



    }



    public void clearList() {

        devices.clear();

    }



    public void clearListExceptLeavingOnlyTheConnectedDevice(BluetoothDevice device) {
        ArrayList<BluetoothDevice> listOfDevicesToKeep = new ArrayList<BluetoothDevice>();
        listOfDevicesToKeep.add(device);
        // Keeps every entry equal to the given device, by BluetoothDevice.equals, and drops all
        // others, without notifying the view.
        devices.retainAll(listOfDevicesToKeep);
    }


    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(BluetoothDiscoveredDevicesViewHolder holder, final int position) {
        holder.setViewInfo((BluetoothDevice) devices.get(position));

    }

    @Override
    public BluetoothDiscoveredDevicesViewHolder onCreateViewHolder(ViewGroup parentView, int i) {

        View rowView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.bluetooth_device_element, parentView, false);
        BluetoothDiscoveredDevicesViewHolder discoveredBluetoothDeviceViewHolder = new BluetoothDiscoveredDevicesViewHolder(rowView);
        viewHolders.add(discoveredBluetoothDeviceViewHolder);
        return discoveredBluetoothDeviceViewHolder;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so rows are not reused across positions; the type
        // argument is unused when inflating.
        return position;
    }


    /**
     * Marks only the first holder that has an adapter position and whose address text matches. A
     * holder that has never been bound has no address view yet.
     */
    public void checkTheRowOfTheConnectedDevice(String bluetoothDeviceAddress) {
        Iterator itr = viewHolders.iterator();

        while (itr.hasNext()) {
            BluetoothDiscoveredDevicesViewHolder viewHolder = (BluetoothDiscoveredDevicesViewHolder) itr.next();
            if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION
                    && viewHolder.getCategoryDescrInfoTextView().getText().toString().equals(bluetoothDeviceAddress)){
                viewHolder.setCheckVisibility(true);
                break;
            }
        }

    }



    public void removeAllChecksFromRows() {
        // Clears both marks on every tracked holder and disables the turn-off button as well.
        Iterator itr = viewHolders.iterator();
        while (itr.hasNext()) {
            BluetoothDiscoveredDevicesViewHolder viewHolder = (BluetoothDiscoveredDevicesViewHolder) itr.next();
            viewHolder.setCheckVisibility(false);
            viewHolder.setTurnOffVisibility(false);
        }

    }



    /**
     * Shows and enables the turn-off button on only the first tracked holder whose address text
     * matches; unlike the check method, it does not test the adapter position.
     */
    public void displayTurnOffInTheRowOfTheConnectedDevice(String bluetoothDeviceAddress) {

        Iterator itr = viewHolders.iterator();
        while (itr.hasNext()) {
            BluetoothDiscoveredDevicesViewHolder viewHolder = (BluetoothDiscoveredDevicesViewHolder) itr.next();
            if (viewHolder.getCategoryDescrInfoTextView().getText().toString().equals(bluetoothDeviceAddress)){
                viewHolder.setTurnOffVisibility(true);
                break;
            }
        }

    }






    // custom ViewHolder which holds the view for an item in RecycleView
    public class BluetoothDiscoveredDevicesViewHolder extends RecyclerView.ViewHolder  {

        private View rowView;
        private TextView nameTextView;
        private TextView macAddressTextView;
        private ImageView checkImageView;
        private ImageButton turnOffButton;
        private BluetoothDevice device;
        /**
         * Stores this holder so the click lambdas pass it to the fragment.
         */
        private BluetoothDiscoveredDevicesViewHolder selfHolder;

        public BluetoothDiscoveredDevicesViewHolder(View view)

        {
            super(view);
            this.rowView = view;

            selfHolder = this;

            view.setOnClickListener(v -> {
                        // Clicked Bluetooth Device from the Row
                        onRowClicked(v);

                    }
            );
        }

        private void onTurnOffClicked(BluetoothDevice clickedDevice, View v){

            // The button is disabled before the fragment is called, so repeat taps do nothing
            // until setTurnOffVisibility(true) or toggleTurnOffButton(true) enables it again.
            selfHolder.toggleTurnOffButton(false);
            fragment.turnOffButtonClicked(selfHolder, clickedDevice);

        }


        private void onRowClicked(View v) {
            // Passes the device from the latest bind; a tap before any bind sends null.
            fragment.bluetoothDeviceClicked(selfHolder, device);
        }




        public void setCheckVisibility(boolean check){

            if(check){

                checkImageView.setVisibility(View.VISIBLE);
            }else {

                checkImageView.setVisibility(View.GONE);

            }
        }


        /**
         * Enabled state always follows visibility: shown means enabled, hidden means disabled.
         */
        public void setTurnOffVisibility(boolean check){

            if(check){

                turnOffButton.setVisibility(View.VISIBLE);
                selfHolder.toggleTurnOffButton(true);
            }else {

                turnOffButton.setVisibility(View.GONE);
                selfHolder.toggleTurnOffButton(false);
            }
        }


        public TextView getCategoryDescrInfoTextView() {
            // returns the TextView to allow to get its content
            return macAddressTextView;
        }




        public void setViewInfo(BluetoothDevice bluetoothDevice) {
            // A null device leaves the holder, including its view fields, exactly as before.
            if (bluetoothDevice != null) {
                device = bluetoothDevice;
                nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
                macAddressTextView = (TextView) rowView.findViewById(R.id.macAddressTextView);
                checkImageView = (ImageView) rowView.findViewById(R.id.check);
                turnOffButton = (ImageButton) rowView.findViewById(R.id.turnOffButton);
                getPositionInListBasedOnDeviceAddress(bluetoothDevice.getAddress());
                fragment.getPositionInTheViewHolderOfTheConnectedDevice();

                // The listener captures this bind's device, so a rebound holder reports its new
                // device.
                turnOffButton.setOnClickListener(v -> onTurnOffClicked(bluetoothDevice, v));

                String bluetoothDeviceName = bluetoothDevice.getName();
                // A device with no reported name shows a placeholder string from the fragment's
                // resources instead.
                if (bluetoothDeviceName == null) {
                    bluetoothDeviceName = fragment.getString(R.string.bluetooth_device_name_not_available);
                }
                nameTextView.setText(bluetoothDeviceName);
                macAddressTextView.setText(bluetoothDevice.getAddress());



            }


        }

        public void toggleTurnOffButton(boolean action){
            turnOffButton.setEnabled(action);
        }

    }

}
